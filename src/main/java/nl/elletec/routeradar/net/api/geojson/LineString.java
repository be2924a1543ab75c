/*
 * Holds a GeoJSON line as a list of [longitude, latitude] pairs that Gson reads and writes through
 * the exposed fields. It can be built from a list of Location or SKCoordinate objects. Accessors
 * turn the pairs into GeoPoints, which use latitude-first order, and cache the result. A line with
 * fewer than two points is treated as invalid: counts give 0 and lookups give null or NaN.
 */
package nl.elletec.routeradar.net.api.geojson;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;

public class LineString {

    // -------- Members -------- \\

    public static final String TYPE = "LineString";

    @Expose String type = TYPE;
    /**
     * Each inner list is [longitude, latitude], in that order.
     */
    @Expose List<List<Double>> coordinates;

    /**
     * A lazy GeoPoint copy of coordinates. It is not exposed to Gson and is not rebuilt if
     * coordinates change after the first fill.
     */
    ArrayList<GeoPoint> _coordinatesList;

    // -------- Constructor -------- \\

    public LineString() {
    }

    public LineString(List<?> coordinateList) {
        this();
        coordinates = new ArrayList<>();
        // A list of zero or one item leaves coordinates empty, so isValid() is false. A null list
        // throws here.
        if (coordinateList.size() <= 1) return;

        Object first = coordinateList.get(0);
        // The branch is picked by the first element alone. Any other element type throws
        // IllegalArgumentException.
        if (first instanceof Location) {
            for (Location coordinate : (List<Location>)coordinateList) {
                List<Double> coord = new ArrayList<>();
                coord.add(coordinate.getLongitude());
                coord.add(coordinate.getLatitude());
                coordinates.add(coord);
            }

        } else if (first instanceof SKCoordinate) {
            try {
                for (SKCoordinate coordinate : (List<SKCoordinate>)coordinateList) {
                    List<Double> coord = new ArrayList<>();
                    coord.add(coordinate.getLongitude());
                    coord.add(coordinate.getLatitude());
                    coordinates.add(coord);
                }
            } catch (Exception e) {
                // Points added before the failure stay in coordinates.
                e.printStackTrace();
            }

        } else throw new IllegalArgumentException();
    }

    // -------- Public Methods -------- \\

    public int size() {
        // Fewer than two points counts as 0, not as 1.
        return isValid() ? coordinates.size() : 0;
    }

    public List<Double> get(int index) {
        // The index is not range-checked. isValid(i) calls coordinates.get(i), so an index out of
        // range throws.
        return isValid(index) ? coordinates.get(index) : null;
    }

    public double getLongitude(int i) {
        // For the pair [4.9, 52.3], getLongitude returns 4.9 and getLatitude returns 52.3.
        return isValid(i) ? coordinates.get(i).get(0) : Double.NaN;
    }

    public double getLatitude(int i) {
        return isValid(i) ? coordinates.get(i).get(1) : Double.NaN;
    }

    public boolean isValid() {
        return coordinates != null && coordinates.size() >= 2;
    }

    public boolean isValid(int i) {
        return isValid() && coordinates.get(i).size() >= 2;
    }

    public ArrayList<GeoPoint> getGeoLineString() {
        if (_coordinatesList != null) return _coordinatesList;
        if (!isValid()) return null;

        _coordinatesList = new ArrayList<>();
        for (List<Double> coordinate : coordinates) {
            // A short point returns null and clears the partially filled cache, so the next call
            // returns null too.
            if (coordinate.size() < 2) return _coordinatesList = null;
            // GeoPoint takes latitude first, so index 1 goes before index 0.
            _coordinatesList.add(new GeoPoint(coordinate.get(1), coordinate.get(0)));
        }

        return _coordinatesList;
    }

    public int getGeoLineStringSize() {
        // Relies on getGeoLineString having filled _coordinatesList.
        return (getGeoLineString() != null) ? _coordinatesList.size() : 0;
    }

    public GeoPoint getGeoPoint(int i) {
        return (i >= 0 && i < getGeoLineStringSize()) ? _coordinatesList.get(i) : null;
    }

    public GeoPoint getFirstGeoPoint() {
        // Fills the cache through getGeoLineStringSize(); an invalid line gives null.
        return getGeoPoint(0);
    }

    public GeoPoint getLastGeoPoint() {
        // For an invalid line the size is 0, so the index is -1 and the result is null.
        return getGeoPoint(getGeoLineStringSize() - 1);
    }

    public BoundingBoxE6 getBoundingBox() {
        final ArrayList<GeoPoint> geoPoints = getGeoLineString();
        // At least two points are needed to get a bounding box.
        if (geoPoints == null || geoPoints.size() < 2) return null;

        return BoundingBoxE6.boundingBoxOf(geoPoints);
    }
}
