/*
 * Wraps one CommandType value with no arguments; the types request location-intelligence setup or
 * the reset of a pending road filter of the traffic list.
 */
package nl.elletec.routeradar.application.events;

public class Command {
    private CommandType type;

    public Command(CommandType type) {
        this.type = type;
    }

    public CommandType getType() {
        return type;
    }

    public enum CommandType {
        SETUP_LOCATION_INTELLIGENCE_IF_NEEDED,
        SETUP_LOCATION_INTELLIGENCE_BACKGROUND_PROCESSING,
        TRAFFIC_LIST_FILTER_RESET_PENDING_PRIMARY_ROADS,
        TRAFFIC_LIST_FILTER_RESET_PENDING_SECONDARY_ROADS
    }
}
