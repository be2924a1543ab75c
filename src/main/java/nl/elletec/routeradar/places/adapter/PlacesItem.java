/*
 * Immutable places list entry pairing a layout id with its data and a separator flag. The private
 * constructor leaves the four factories as the only way to build one, so each layout always
 * carries the data type its holder casts to.
 */
package nl.elletec.routeradar.places.adapter;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestination;
import nl.elletec.routeradar.__legacy__.net.locations.Location;

public class PlacesItem {
    private final int type;
    private final Object data;
    /**
     * Location and destination holders use this flag to show or hide their separator; the header
     * holder ignores it.
     */
    private final boolean visible;

    public static PlacesItem createHomeDestination(FavoriteDestination data, boolean visible) {
        return new PlacesItem(R.layout.legacy_places_home_destination_item_view, data, visible);
    }

    /**
     * Same data type as home but a different layout, so home and work rows are separate view
     * types.
     */
    public static PlacesItem createWorkDestination(FavoriteDestination data, boolean visible) {
        return new PlacesItem(R.layout.legacy_places_work_destination_item_view, data, visible);
    }

    public static PlacesItem createLocation(Location data, boolean visible) {
        return new PlacesItem(R.layout.legacy_places_location_item_view, data, visible);
    }

    public static PlacesItem createHeader(String data, boolean visible) {
        return new PlacesItem(R.layout.legacy_places_header_item_view, data, visible);
    }

    private PlacesItem(int type, Object data, boolean visible) {
        this.type = type;
        this.data = data;
        this.visible = visible;
    }

    protected int getType() {
        return this.type;
    }

    public Object getData() {
        return data;
    }

    protected boolean isVisible() {
        return visible;
    }
}
