// Stand-in for the map SDK com.zentatec.ngx: navigation along the current route of the router.
// Each reported position gives a new navigation state (distance along the remaining points, time
// in proportion to the route's time) and moves the map; near the last point the destination is
// reached. Rerouting calculates a new route from the position to the destination. Without a
// route, positions give free-drive updates.
package com.zentatec.ngx.navigation;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKCoordinateRegion;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.traffic.SKTrafficListener;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.positioner.SKPositionerManager;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.routing.SKRouteSettings;

import java.util.List;

public class SKNavigationManager {

    // a point of the route within this many metres counts as passed
    private static final double REACHED_DISTANCE = 30;

    private static final SKNavigationManager instance = new SKNavigationManager();

    private SKMapSurfaceView mapView;
    private SKNavigationListener navigationListener;
    private SKTrafficListener trafficListener;
    private SKNavigationSettings settings;
    private int routeId;
    private int nextPoint;
    private boolean destinationReached;

    public static SKNavigationManager getInstance() {
        return instance;
    }

    public void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    public void setNavigationListener(SKNavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * The stand-in has no traffic feed, so this listener is never called.
     */
    public void setTrafficListener(SKTrafficListener trafficListener) {
        this.trafficListener = trafficListener;
    }

    public void startNavigation(SKNavigationSettings settings) {
        this.settings = settings;
        routeId = 0;

        SKPosition position = SKPositionerManager.getInstance().getCurrentGPSPosition();
        if (null != position) {
            onNewPosition(position);
        }
    }

    public void stopNavigation() {
        settings = null;
    }

    // turned off by reflection; the zoom configurations then go
    private void setautozoom(boolean autoZoom) {
        if (!autoZoom && null != settings) {
            settings.setZoomLevelConfigurations(null);
        }
    }

    public void rerouteWithTraffic() {
        SKRouteManager routeManager = SKRouteManager.getInstance();
        SKRouteInfo route = routeManager.getCurrentRoute();
        List<SKCoordinate> points = null == route ? null : routeManager.getCoordinatesForRouteByUniqueId(route.getRouteID());
        SKPosition position = SKPositionerManager.getInstance().getCurrentGPSPosition();

        SKRouteSettings routeSettings = new SKRouteSettings();
        routeSettings.setStartCoordinate(null == position ? null : position.getCoordinate());
        routeSettings.setDestinationCoordinate(null == points ? null : points.get(points.size() - 1));

        if (null != settings && null != navigationListener) {
            navigationListener.onReRoutingStarted();
        }
        routeManager.calculateRoute(routeSettings);
    }

    /**
     * Called by SKPositionerManager for every reported position.
     */
    public void onNewPosition(SKPosition position) {
        final SKNavigationListener listener = navigationListener;
        if (null == settings || null == listener) {
            return;
        }

        followOnMap(position);

        SKRouteManager routeManager = SKRouteManager.getInstance();
        SKRouteInfo route = routeManager.getCurrentRoute();
        List<SKCoordinate> points = null == route ? null : routeManager.getCoordinatesForRouteByUniqueId(route.getRouteID());
        if (null == points) {
            listener.onFreeDriveUpdated(null, null, null, null, position.getSpeed(), 0);
            return;
        }

        // a new route starts at its first point after the start
        if (route.getRouteID() != routeId) {
            routeId = route.getRouteID();
            nextPoint = 1;
            destinationReached = false;
        }
        int last = points.size() - 1;
        while (nextPoint < last && position.getCoordinate().distanceTo(points.get(nextPoint)) <= REACHED_DISTANCE) {
            nextPoint++;
        }

        double distanceToAdvice = position.getCoordinate().distanceTo(points.get(nextPoint));
        double distance = distanceToAdvice;
        for (int i = nextPoint + 1; i <= last; i++) {
            distance += points.get(i - 1).distanceTo(points.get(i));
        }
        int time = route.getDistance() > 0 ? (int) Math.round(distance * route.getEstimatedTime() / route.getDistance()) : 0;

        listener.onUpdateNavigationState(new SKNavigationState(position.getSpeed(), time, distance, distanceToAdvice, nextPoint == last));

        if (!destinationReached && nextPoint == last && distanceToAdvice <= REACHED_DISTANCE) {
            destinationReached = true;
            listener.onDestinationReached();
        }
    }

    /**
     * Centres the map on the position, at the zoom level of the speed band if there are bands.
     */
    private void followOnMap(SKPosition position) {
        if (null == mapView) {
            return;
        }

        float zoom = mapView.getZoomLevel();
        if (null != settings.zoomLevelConfigurations) {
            double speed = position.getSpeed() * 3.6;
            for (SKZoomLevelConfiguration configuration : settings.zoomLevelConfigurations) {
                if (speed >= configuration.speedStart && speed < configuration.speedEnd) {
                    zoom = configuration.zoomLevel;
                }
            }
        }
        mapView.changeMapVisibleRegion(new SKCoordinateRegion(position.getCoordinate(), zoom), true);
    }
}
