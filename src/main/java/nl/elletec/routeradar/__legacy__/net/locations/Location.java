/*
 * Describes a named place the app can show or search for: a name, a map point, an optional zoom
 * level, an address and a bounding box.
 */
package nl.elletec.routeradar.__legacy__.net.locations;

import com.zaltaro.model.content.ModelEntity;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;

public interface Location extends ModelEntity {

	String getName();
    void setName(String name);

    GeoPoint getGeoPoint();
    void setGeoPoint(GeoPoint geoPoint);
    Integer getZoomLevel();

    Address getAddress();
    
    BoundingBoxE6 getBoundingBox();
	
}
