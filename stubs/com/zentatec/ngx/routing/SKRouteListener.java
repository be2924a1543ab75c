// Stand-in for the map SDK com.zentatec.ngx: told about route calculations.
package com.zentatec.ngx.routing;

public interface SKRouteListener {

    enum SKRoutingErrorCode {
        INVALID_ARGUMENT
    }

    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer jsonAnswer);

    void onOnlineRouteComputationHanging(int status);
}
