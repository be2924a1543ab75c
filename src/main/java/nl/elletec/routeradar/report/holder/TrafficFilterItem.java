package nl.elletec.routeradar.report.holder;

import nl.elletec.routeradar.R;

/**
 * One row of the traffic filter list: a layout id as the type, the item shown (a string resource
 * id for a header, the road number for a road) and whether a road is selected.
 */
public class TrafficFilterItem {
    private final int type;
    private final Object item;
    /**
     * The only mutable field; after construction only toggle changes it.
     */
    private boolean selected;

    public static TrafficFilterItem ofHeader(int titleRes) {
        // A header is never selected, and the header holder never toggles it.
        return new TrafficFilterItem(R.layout.app_v4_traffic_list_filter_header_item, titleRes, false);
    }

    public static TrafficFilterItem ofPrimaryRoad(String road, boolean selected) {
        return new TrafficFilterItem(R.layout.app_v4_traffic_list_filter_primary_road_item, road, selected);
    }

    public static TrafficFilterItem ofSecondaryRoad(String road, boolean selected) {
        return new TrafficFilterItem(R.layout.app_v4_traffic_list_filter_secondary_road_item, road, selected);
    }

    private TrafficFilterItem(int type, Object item, boolean selected) {
        this.type = type;
        this.item = item;
        this.selected = selected;
    }

    protected int getType() {
        return type;
    }

    /**
     * An Integer string resource id for a header, a String for a road; the holders cast by layout.
     */
    public Object getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Flips the selection of a road; the adapter calls this when the row is tapped.
     */
    protected void toggle() {
        selected = !selected;
    }
}
