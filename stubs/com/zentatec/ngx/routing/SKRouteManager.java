// Stand-in for the map SDK com.zentatec.ngx: the router. A route runs in straight lines from the
// start through the given points to the destination; its length is measured on the coordinates and
// its time taken from an average speed. The newest route becomes the current one. The single
// listener hears the result on the main thread: one completed route, then all routes completed.
package com.zentatec.ngx.routing;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.positioner.SKPosition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SKRouteManager {

    /**
     * The stand-in has no traffic, so it knows no traffic classes.
     */
    public enum SKTrafficClass {
        INVALID;

        public static SKTrafficClass forInt(int trafficClass) {
            return INVALID;
        }
    }

    // average speeds in m/s: 90 km/h, or 60 km/h when highways are avoided
    private static final double SPEED = 90 / 3.6;
    private static final double SPEED_WITHOUT_HIGHWAYS = 60 / 3.6;

    private static final SKRouteManager instance = new SKRouteManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, SKRouteInfo> routes = new LinkedHashMap<Integer, SKRouteInfo>();
    private final Set<Integer> cachedRouteIds = new HashSet<Integer>();
    private SKRouteListener routeListener;
    private SKMapSettings.SKTrafficMode trafficRoutingMode;
    private SKRouteInfo currentRoute;
    private int nextRouteId = 1;

    public static SKRouteManager getInstance() {
        return instance;
    }

    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void setTrafficRoutingMode(SKMapSettings.SKTrafficMode trafficRoutingMode) {
        this.trafficRoutingMode = trafficRoutingMode;
    }

    public void calculateRoute(SKRouteSettings settings) {
        calculateRouteWithPoints(null, settings);
    }

    public synchronized void calculateRouteWithPoints(List<SKPosition> points, SKRouteSettings settings) {
        final List<SKCoordinate> nodes = new ArrayList<SKCoordinate>();
        nodes.add(settings.startCoordinate);
        if (null != points) {
            for (SKPosition point : points) {
                nodes.add(point.getCoordinate());
            }
        }
        nodes.add(settings.destinationCoordinate);

        SKRouteInfo route = null;
        if (!nodes.contains(null)) {
            double distance = 0;
            for (int i = 1; i < nodes.size(); i++) {
                distance += nodes.get(i - 1).distanceTo(nodes.get(i));
            }
            boolean highwaysAvoided = null != settings.routeRestrictions && settings.routeRestrictions.highWaysAvoided;
            double speed = highwaysAvoided ? SPEED_WITHOUT_HIGHWAYS : SPEED;

            route = new SKRouteInfo(nextRouteId++, nodes, (int) Math.round(distance), (int) Math.round(distance / speed));
            routes.put(route.getRouteID(), route);
            currentRoute = route;
        }

        final SKRouteInfo result = route;
        handler.post(new Runnable() {
            @Override
            public void run() {
                SKRouteListener listener = routeListener;
                if (null == listener) {
                    return;
                }
                if (null == result) {
                    listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.INVALID_ARGUMENT);
                } else {
                    listener.onRouteCalculationCompleted(result);
                    listener.onAllRoutesCompleted();
                }
            }
        });
    }

    /**
     * The route's nodes, or null for an unknown id.
     */
    public synchronized List<SKCoordinate> getCoordinatesForRouteByUniqueId(int routeId) {
        SKRouteInfo route = routes.get(routeId);
        return null == route ? null : new ArrayList<SKCoordinate>(route.nodes);
    }

    /**
     * The route that navigation follows, or null.
     */
    public synchronized SKRouteInfo getCurrentRoute() {
        return currentRoute;
    }

    public synchronized void setCurrentRouteByUniqueId(int routeId) {
        if (routes.containsKey(routeId)) {
            currentRoute = routes.get(routeId);
        }
    }

    /**
     * The stand-in draws no routes, so there is nothing to frame.
     */
    public void zoomMapToCurrentRoute(int padding) {
    }

    public synchronized void clearCurrentRoute() {
        if (null != currentRoute && !cachedRouteIds.contains(currentRoute.getRouteID())) {
            routes.remove(currentRoute.getRouteID());
        }
        currentRoute = null;
    }

    /**
     * Drops every route that is neither current nor cached.
     */
    public synchronized void clearRouteAlternatives() {
        for (Iterator<SKRouteInfo> i = routes.values().iterator(); i.hasNext(); ) {
            SKRouteInfo route = i.next();
            if (route != currentRoute && !cachedRouteIds.contains(route.getRouteID())) {
                i.remove();
            }
        }
    }

    public synchronized void saveRouteToCache(int routeId) {
        if (routes.containsKey(routeId)) {
            cachedRouteIds.add(routeId);
        }
    }

    public synchronized void clearAllRoutesFromCache() {
        for (Integer routeId : cachedRouteIds) {
            if (null == currentRoute || currentRoute.getRouteID() != routeId) {
                routes.remove(routeId);
            }
        }
        cachedRouteIds.clear();
    }
}
