// Stand-in for the map SDK com.zentatec.ngx: a geographic coordinate, latitude first.
package com.zentatec.ngx;

public class SKCoordinate {

    private static final double EARTH_RADIUS = 6371000.0;

    private final double latitude;
    private final double longitude;

    public SKCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Great-circle distance in metres (haversine); the stand-in's routing, navigation and search
     * measure with it.
     */
    public double distanceTo(SKCoordinate other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLon = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    @Override
    public String toString() {
        return "SKCoordinate [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
