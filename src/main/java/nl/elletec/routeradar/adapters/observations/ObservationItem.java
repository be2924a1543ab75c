/*
 * Pairs an observation with whether its row in ObservationAdapter shows a separator line above its
 * title and time.
 */
package nl.elletec.routeradar.adapters.observations;

import nl.elletec.routeradar.__legacy__.net.observations.Observation;

/**
 * One row of the observations list: the observation and whether the row's separator is shown.
 */
public class ObservationItem {
    private final Observation observation;
    private final boolean separatorVisible;

    /**
     * The only way to build an item, as the constructor is private; both fields are final, so an
     * item never changes.
     */
    public static ObservationItem of(Observation observation, boolean separatorVisible) {
        return new ObservationItem(observation, separatorVisible);
    }

    private ObservationItem(Observation observation, boolean separatorVisible) {
        this.observation = observation;
        this.separatorVisible = separatorVisible;
    }

    public Observation getObservation() {
        return observation;
    }

    public boolean isSeparatorVisible() {
        return separatorVisible;
    }
}
