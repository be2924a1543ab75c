// Stand-in for the map SDK com.zentatec.ngx: the map zoom level while driving in a speed band.
package com.zentatec.ngx.navigation;

public class SKZoomLevelConfiguration {

    // km/h
    final float speedStart;
    final float speedEnd;
    final float zoomLevel;

    public SKZoomLevelConfiguration(float speedStart, float speedEnd, float zoomLevel) {
        this.speedStart = speedStart;
        this.speedEnd = speedEnd;
        this.zoomLevel = zoomLevel;
    }
}
