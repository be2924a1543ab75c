// Stand-in for the map SDK com.zentatec.ngx: what a route calculation asks for.
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

public class SKRouteSettings {

    public enum SKRouteMode {
        CAR_SHORTEST,
        CAR_FASTEST
    }

    SKRouteMode routeMode = SKRouteMode.CAR_FASTEST;
    int maximumReturnedRoutes = 1;
    SKCoordinate startCoordinate;
    SKCoordinate destinationCoordinate;
    boolean routeExposed;
    SKRouteRestrictions routeRestrictions;
    boolean waitForCorridorDownload;
    boolean useLiveTraffic;
    boolean useLiveTrafficETA;

    public void setRouteMode(SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public void setMaximumReturnedRoutes(int maximumReturnedRoutes) {
        this.maximumReturnedRoutes = maximumReturnedRoutes;
    }

    public void setStartCoordinate(SKCoordinate startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public void setDestinationCoordinate(SKCoordinate destinationCoordinate) {
        this.destinationCoordinate = destinationCoordinate;
    }

    public void setRouteExposed(boolean routeExposed) {
        this.routeExposed = routeExposed;
    }

    public void setRouteRestrictions(SKRouteRestrictions routeRestrictions) {
        this.routeRestrictions = routeRestrictions;
    }

    public void setWaitForCorridorDownload(boolean waitForCorridorDownload) {
        this.waitForCorridorDownload = waitForCorridorDownload;
    }

    public void setUseLiveTraffic(boolean useLiveTraffic) {
        this.useLiveTraffic = useLiveTraffic;
    }

    public void setUseLiveTrafficETA(boolean useLiveTrafficETA) {
        this.useLiveTrafficETA = useLiveTrafficETA;
    }
}
