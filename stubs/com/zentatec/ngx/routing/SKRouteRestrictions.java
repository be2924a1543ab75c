// Stand-in for the map SDK com.zentatec.ngx: what a route avoids.
package com.zentatec.ngx.routing;

public class SKRouteRestrictions {

    boolean highWaysAvoided;
    boolean tollRoadsAvoided;
    boolean ferriesAvoided;

    public void setHighWaysAvoided(boolean highWaysAvoided) {
        this.highWaysAvoided = highWaysAvoided;
    }

    public void setTollRoadsAvoided(boolean tollRoadsAvoided) {
        this.tollRoadsAvoided = tollRoadsAvoided;
    }

    public void setFerriesAvoided(boolean ferriesAvoided) {
        this.ferriesAvoided = ferriesAvoided;
    }
}
