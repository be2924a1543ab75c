// Stand-in for the map SDK com.zentatec.ngx: a position fix taken from an Android location.
package com.zentatec.ngx.positioner;

import android.location.Location;

import com.zentatec.ngx.SKCoordinate;

public class SKPosition {

    private final SKCoordinate coordinate;
    private final double speed;

    public SKPosition(Location location) {
        this.coordinate = new SKCoordinate(location.getLatitude(), location.getLongitude());
        this.speed = location.getSpeed();
    }

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    /**
     * In m/s.
     */
    public double getSpeed() {
        return speed;
    }
}
