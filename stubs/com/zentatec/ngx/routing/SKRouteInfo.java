// Stand-in for the map SDK com.zentatec.ngx: a calculated route, its length and travel time.
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

import java.util.List;

public class SKRouteInfo {

    private final int routeID;
    final List<SKCoordinate> nodes;
    private final int distance;
    private final int estimatedTime;

    SKRouteInfo(int routeID, List<SKCoordinate> nodes, int distance, int estimatedTime) {
        this.routeID = routeID;
        this.nodes = nodes;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
    }

    public int getRouteID() {
        return routeID;
    }

    /**
     * In metres.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * In seconds.
     */
    public int getEstimatedTime() {
        return estimatedTime;
    }

    /**
     * The stand-in has no traffic, so a route is never delayed.
     */
    public int getTrafficDelay() {
        return 0;
    }

    /**
     * The stand-in routes without map data, so there is never a corridor to wait for.
     */
    public boolean isCorridorDownloaded() {
        return true;
    }
}
