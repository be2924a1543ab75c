/*
 * Holds a single GeoJSON position as [longitude, latitude] that Gson reads and writes. It converts
 * to and from GeoPoint, which stores latitude first. Getters return NaN, or null for getGeoPoint,
 * when fewer than two values are present.
 */
package nl.elletec.routeradar.net.api.geojson;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.GeoPoint;

public class Point {

    // -------- Members -------- \\

    public static final String TYPE = "Point";

    @Expose String type = TYPE;
    @Expose List<Double> coordinates;

    // -------- Constructor -------- \\

    public Point() {
    }

    public Point(GeoPoint geoPoint) {
        // Reorders GeoPoint's latitude/longitude into GeoJSON's longitude-then-latitude order.
        this(geoPoint.getLongitude(), geoPoint.getLatitude());
    }

    public Point(Double longitude, Double latitude) {
        this();
        // Null values are stored as given. Reading one back through getLongitude or getLatitude
        // unboxes the null and throws.
        coordinates = new ArrayList<Double>();
        coordinates.add(longitude);
        coordinates.add(latitude);
    }

    // -------- Public Methods -------- \\

    public double getLongitude() {
        return isValid() ? coordinates.get(0) : Double.NaN;
    }

    public double getLatitude() {
        return isValid() ? coordinates.get(1) : Double.NaN;
    }

    public boolean isValid() {
        return coordinates != null &&
               coordinates.size() >= 2;
    }

    public GeoPoint getGeoPoint() {
        // Swaps back to GeoPoint's latitude-first argument order.
        return isValid() ? new GeoPoint(getLatitude(), getLongitude()) : null;
    }
}
