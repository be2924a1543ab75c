/*
 * Holds a GeoJSON multi-line as lists of [longitude, latitude] pairs that Gson reads and writes,
 * and can be passed through an Android Parcel. The parcel holds the line count, then for each line
 * its point count followed by longitude and latitude doubles. Accessors build a cached list of
 * GeoPoint lines, keeping only lines that have at least two points. Index-based getters then work
 * on that filtered list, not on the raw coordinates.
 */
package nl.elletec.routeradar.net.api.geojson;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;

public class MultiLineString implements Parcelable {
    public static final String TYPE = "MultiLineString";

    @Expose String type = TYPE;
    @Expose List<List<List<Double>>> coordinates;

    /**
     * Filled once by getGeoLineStrings and not rebuilt if coordinates change.
     */
    ArrayList<ArrayList<GeoPoint>> _coordinatesLists;

    // -------- Constructor -------- \\

    public MultiLineString() {
    }

    public MultiLineString(Parcel parcel) {
        this();

        readFromParcel(parcel);
    }

    // -------- Parcelable -------- \\

    public static final Creator<MultiLineString> CREATOR =
            new Creator<MultiLineString>() {
                public MultiLineString createFromParcel(Parcel in) {
                    return new MultiLineString(in);
                }

                public MultiLineString[] newArray(int size) {
                    return new MultiLineString[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Coordinates
        if (coordinates != null) {
            // Only the first two values of each point are written, so every point must hold at
            // least two.
            dest.writeInt(coordinates.size());

            for (List<List<Double>> lineString : coordinates) {
                dest.writeInt(lineString.size());

                for (List<Double> coordinate : lineString) {
                    dest.writeDouble(coordinate.get(0));
                    dest.writeDouble(coordinate.get(1));
                }
            }

        } else {
            // A null list is written as count 0 and read back as null coordinates.
            dest.writeInt(0);
        }
    }

    public void readFromParcel(Parcel in) {
        // Coordinates
        int linestringCount = in.readInt();
        // A count of 0 leaves coordinates untouched, which is null for a freshly built object.
        if (linestringCount > 0) {
            coordinates = new ArrayList<>();
            for (int i = 0; i < linestringCount; i++) {
                int coordinateCount = in.readInt();
                // A line with no points is dropped. For example, lines [[], [[1,2],[3,4]]] are
                // written as 2, 0, 2, 1, 2, 3, 4 and read back as a single line, which shifts
                // later indices.
                if (coordinateCount > 0) {
                    List<List<Double>> lineString = new ArrayList<>();
                    for (int k = 0; k < coordinateCount; k++) {
                        List<Double> coordinate = new ArrayList<>();
                        coordinate.add(in.readDouble());
                        coordinate.add(in.readDouble());
                        lineString.add(coordinate);
                    }
                    coordinates.add(lineString);
                }
            }
        }
    }

    // -------- Public Methods -------- \\

    public int size() {
        // Counts raw lines, including those that getGeoLineStrings later drops.
        return isValid() ? coordinates.size() : 0;
    }

    public boolean isValid() {
        return coordinates != null && coordinates.size() > 0;
    }

    public boolean isValid(int index) {
        // The index is not range-checked, so an index out of range throws from coordinates.get.
        return isValid() && coordinates.get(index).size() >= 2;
    }

    public ArrayList<ArrayList<GeoPoint>> getGeoLineStrings() {
        if (_coordinatesLists != null) return _coordinatesLists;
        if (!isValid()) return null;

        _coordinatesLists = new ArrayList<>();
        for (List<List<Double>> coordinatesList : coordinates) {
            ArrayList<GeoPoint> lineString = new ArrayList<>();
            for (List<Double> coordinate : coordinatesList) {
                // A short point returns null and clears the partial cache, so later calls
                // return null too.
                if (coordinate.size() < 2) return _coordinatesLists = null;
                lineString.add(new GeoPoint(coordinate.get(1), coordinate.get(0)));
            }
            if (lineString.size() >= 2) _coordinatesLists.add(lineString);
        }

        return _coordinatesLists;
    }

    public int getGeoLineStringsSize() {
        // Relies on getGeoLineStrings having filled _coordinatesLists.
        return ( (getGeoLineStrings() == null) ? 0 : _coordinatesLists.size() );
    }

    public int getGeoLineStringSize(int i) {
        if (getGeoLineStrings() == null) return 0;
        else if ((i >= 0 && i < _coordinatesLists.size())) {
            return _coordinatesLists.get(i).size();
        }
        return 0;
    }

    public GeoPoint getGeoPoint(int i, int k) {
        // An out-of-range i gives a line size of 0, so the result is null.
        return (k >= 0 && k < getGeoLineStringSize(i)) ? _coordinatesLists.get(i).get(k) : null;
    }

    public GeoPoint getFirstGeoPoint() {
        return getGeoPoint(0, 0);
    }

    public GeoPoint getLastGeoPoint() {
        final int lastLine = getGeoLineStringsSize() - 1;
        // With no lines, lastLine is -1 and the result is null.
        return getGeoPoint(lastLine, getGeoLineStringSize(lastLine) - 1);
    }

    public BoundingBoxE6 getBoundingBox() {
        // When every line was skipped, the merged list below is empty.
        if (getGeoLineStrings() == null) return null;

        ArrayList<GeoPoint> geoPoints = new ArrayList<>();
        for (List<GeoPoint> lineString : _coordinatesLists) {
            geoPoints.addAll(lineString);
        }
        return BoundingBoxE6.boundingBoxOf(geoPoints);
    }
}
