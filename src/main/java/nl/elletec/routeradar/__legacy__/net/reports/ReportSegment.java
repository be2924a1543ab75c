/*
 * Holds one stretch of a report's geometry together with its segment type, such as a jam state or
 * a rain intensity from the constants below. Bounding box and point list delegate to the line
 * geometry and are null without it; ReportImpl merges the boxes and calls withinRadius for each
 * segment.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import com.google.gson.annotations.Expose;

import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.net.api.geojson.LineString;

public class ReportSegment {

	public static final String TYPE_TRAFFIC_JAM_SLOW = "slow";
	public static final String TYPE_TRAFFIC_JAM_STOPPED = "stopped";
	public static final String TYPE_TRAFFIC_JAM_SLOW_STOPPED = "slow-stopped";

	public static final String TYPE_PRECIPITATION_VERY_LIGHT_RAIN = "very-light-rain";
	public static final String TYPE_PRECIPITATION_LIGHT_RAIN = "light-rain";
	public static final String TYPE_PRECIPITATION_NORMAL_RAIN = "normal-rain";
	public static final String TYPE_PRECIPITATION_HEAVY_RAIN = "heavy-rain";
	public static final String TYPE_PRECIPITATION_EXTREME_RAIN = "extreme-rain";
	public static final String TYPE_PRECIPITATION_VERY_EXTREME_RAIN = "very-extreme-rain";
	
	@Expose private String type;

	@Expose private LineString geometry;

	public String getType() {
		return type;
	}

	public LineString getLineString() {
		return geometry;
	}

	public List<GeoPoint> getGeoLineString() {
		return ( geometry == null ? null : geometry.getGeoLineString() );
	}

	public BoundingBoxE6 getBoundingBox() {
		return ( geometry == null ? null : geometry.getBoundingBox() );
	}

	public boolean withinRadius(GeoPoint geoPoint, float meters) {

		// Measures the distance to each vertex of the line and succeeds at the first one strictly
		// closer than the radius; no geometry means false.
		List<GeoPoint> geoPoints = getGeoLineString();

		if ( geoPoints == null ) {
			return false;
		}

		for ( GeoPoint segmentGeoPoint : geoPoints ) {

			int segmentDistance = segmentGeoPoint.distanceTo(geoPoint);

			if ( segmentDistance < meters ) {
				return true;
			}

		}

		return false;

	}

}
