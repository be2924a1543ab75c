/*
 * Implements Location as a model item whose exposed fields mirror a JSON location record. The
 * point is a GeoJSON Point and the bounding box is a four-number list, and both are turned into
 * map types when read. The factory methods give an empty location with a blank Address, optionally
 * flagged as the no-selection entry.
 */
package nl.elletec.routeradar.__legacy__.net.locations;

import com.zaltaro.model.content.impl.ModelItemImpl;
import com.google.gson.annotations.Expose;

import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.net.api.geojson.Point;

public class LocationImpl extends ModelItemImpl implements Location {

	/**
	 * Not exposed; only newNoSelectionLocation sets it to true.
	 */
	private boolean _noSelection = false;
	
	@Expose private String name;
	@Expose private Point point;
	@Expose private Integer zoomlevel;
	@Expose private Address address;
	@Expose private List<Float> bbox;
	
	public static Location newNoSelectionLocation() {
		LocationImpl location = (LocationImpl)newEmptyLocation();
		location.setNoSelection(true);
		return location;
	}
	
	public static Location newEmptyLocation() {
		LocationImpl location = new LocationImpl();
		location.setAddress(new Address());
		return location;
	}
	
	private void setNoSelection(boolean value) {
		_noSelection = value;
	}
	
	public boolean isNoSelection() {
		return _noSelection;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public GeoPoint getGeoPoint() {
		return (point == null? null : point.getGeoPoint());
	}
	
	@Override
	public void setGeoPoint(GeoPoint geoPoint) {
		this.point = new Point(geoPoint);
	}
	
	@Override
	public Integer getZoomLevel() {
		return zoomlevel;
	}
	
	@Override
	public Address getAddress() {
		return address;
	}
	
	public void setAddress(Address address) {
		this.address = address;
	}

	@Override
	public BoundingBoxE6 getBoundingBox() {
		// Requires exactly four values and passes them to BoundingBoxE6 in reverse order, so a
		// list [a, b, c, d] becomes new BoundingBoxE6(d, c, b, a).
		if(bbox == null || bbox.size() != 4) return null;
		
		return new BoundingBoxE6(bbox.get(3), bbox.get(2), bbox.get(1), bbox.get(0));
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof LocationImpl)) return false;
		
		LocationImpl location = (LocationImpl)o;
		String otherName = location.name;
		
		// Equality is by name only, and two different unnamed locations are never equal.
		return location == this || ((name != null && otherName != null) && name.equals(otherName));
	}
	
	@Override
	public int hashCode() {
		// Named locations hash by name to match equals; unnamed ones fall back to the superclass
		// hash, since they are equal only to themselves.
		return (name != null? name.hashCode() : super.hashCode());
	}

	@Override
	public String getServerId() {
		return null;
	}
	
}
