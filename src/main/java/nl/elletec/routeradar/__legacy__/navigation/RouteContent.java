/*
 * Holds the routes calculated between a start and an end point and decides when they must be
 * fetched again. Each endpoint comes from its override point first, then from its chosen location,
 * and a missing side falls back to the device's last known position when the other side is set.
 * Changing start or end invalidates the content, dropping the routes and cancelling any pending
 * fetch. A fetch runs either a reroute task or a route calculation task. When it finishes, its
 * route list is stored and saved to the routing cache, and the points it used are kept so
 * isOutdated can compare them with the current ones.
 */
package nl.elletec.routeradar.__legacy__.navigation;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.impl.AbstractContentItem;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.routing.SKRouteSettings;

import java.util.List;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.net.locations.Location;
import nl.elletec.routeradar.application.main.MainApplication;

/**
 * Content item holding the routes calculated between a start and an end location.
 */
public class RouteContent extends AbstractContentItem {

    /**
     * Allowed deviation between requested points and actual points used for
     * fetching before invalidating and refreshing a route
     */
    public static float maxDeviation = 1000;
    private Location start;
    private Location end;
    // when set, these take precedence over the start/end locations
    private GeoPoint startOverride;
    private GeoPoint endOverride;
    // used for checking changes
    private GeoPoint fetchedStart;
    private GeoPoint fetchedEnd;
    /**
     * Null before any fetch and after invalidate or a failure, otherwise the list produced by the
     * finished fetch operation.
     */
    private List<SKRouteInfo> routes;
    private Throwable error;
    /**
     * Whether the route corridor should be requested along with the route
     */
    private boolean useCorridor = true;

    public RouteContent() {
        super();
    }

    /**
     * Swaps the start and end point
     */
    public void swapLocations() {
        // Only the locations swap, and overrides and fetched points stay. Because this calls
        // didChange and not invalidate, existing routes are kept until isOutdated measures them
        // against the swapped points.
        Location temp = start;
        start = end;
        end = temp;
        didChange();
    }

    public boolean hasRoutePoints() {
        return getStartPoint() != null && getEndPoint() != null;
    }

    public Location getStart() {
        return start;
    }

    public void setStart(Location start) {
        // Reference comparison: passing the same instance is a no-op, but an equal yet distinct
        // Location still invalidates.
        if (this.start == start) {
            return;
        }
        this.start = start;
        // Forced invalidation also clears the routing engine's current route, alternatives and
        // cached routes.
        invalidate(true);
    }

    public Location getEnd() {
        return end;
    }

    public void setEnd(Location end) {
        if (this.end == end) {
            return;
        }
        this.end = end;
        invalidate(true);
    }

    public GeoPoint getStartPoint() {
        if (startOverride != null) {
            return startOverride;
        }
        if (start != null) {
            return start.getGeoPoint();
        } else if (end != null) { // there should also be an end point
            android.location.Location currentLocation = MainApplication.locationTracker.getLastLocation();
            if (currentLocation != null) {
                return new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }
        return null;
    }

    public GeoPoint getEndPoint() {
        if (endOverride != null) {
            return endOverride;
        }
        if (end != null) {
            return end.getGeoPoint();
        } else if (start != null) { // there should also be a start point
            android.location.Location currentLocation = MainApplication.locationTracker.getLastLocation();
            if (currentLocation != null) {
                return new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }
        return null;
    }

    @Override
    public boolean isOutdated() {
        if (super.isOutdated()) {
            return true;
        }
        GeoPoint start = getStartPoint();
        GeoPoint end = getEndPoint();
        // Without both points no fetch can be built, so missing points never mark the content
        // outdated.
        if (start == null || end == null) {
            return false;
        }
        if (start != null && fetchedStart == null) {
            return true;
        }
        if (end != null && fetchedEnd == null) {
            return true;
        }
        // With maxDeviation at 1000, a current start 1200 away from the fetched start makes the
        // content outdated, while one 800 away does not.
        if (start.distanceTo(fetchedStart) > maxDeviation) {
            return true;
        }
        if (end.distanceTo(fetchedEnd) > maxDeviation) {
            return true;
        }
        return false;
    }

    public List<SKRouteInfo> getRoutes() {
        return routes;
    }

    public boolean hasRoutes() {
        return routes != null && routes.size() > 0;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public void invalidate(boolean forceExpiration) {
        // Routes are dropped before the pending fetch is cancelled, so readers never see the old
        // list while a new one is awaited.
        routes = null;
        Operation pendingOperation = getPendingFetchOperation();
        if (pendingOperation != null) {
            pendingOperation.cancel();
        }
        // removes current routes from cache. If new routes are calculated, they are saved when the fetch finishes
        if (forceExpiration) {
            SKRouteManager.getInstance().clearCurrentRoute();
            SKRouteManager.getInstance().clearRouteAlternatives();
            SKRouteManager.getInstance().clearAllRoutesFromCache();
        }
        super.invalidate(forceExpiration);
        didChange();
    }

    public void refresh() {
        fetch();
    }

    public void forceRefresh() {
        fetch(true);
    }

    @Override
    protected Operation getFetchOperation(boolean forceUpdate) {
        Operation op = null;
        // A forced update builds a RerouteTask without checking endpoints; otherwise null is
        // returned when either point is missing.
        if (forceUpdate) {
            op = new RerouteTask(this);
        } else {
            GeoPoint start = getStartPoint();
            GeoPoint end = getEndPoint();
            if (start == null || end == null) {
                return null;
            }
            SKCoordinate startGeo = new SKCoordinate(start.getLatitude(), start.getLongitude());
            SKCoordinate endGeo = new SKCoordinate(end.getLatitude(), end.getLongitude());
            // Any route mode setting other than "fastest" selects the shortest car mode.
            SKRouteSettings.SKRouteMode mode = "fastest".equals(RouteradarApplication.getRouteMode()) ?
                    SKRouteSettings.SKRouteMode.CAR_FASTEST :
                    SKRouteSettings.SKRouteMode.CAR_SHORTEST;
            op = new RouteCalculationTask(this, mode, startGeo, endGeo, useCorridor, null);
        }
        return op;
    }

    @Override
    public long getExpirationTime() {
        // 5 * 60000 gives 300000, five minutes when read as milliseconds.
        return 5 * 60000;
    }

    @Override
    public void didStartOperation(Operation operation) {
        // A new attempt clears the previous error, so getError reflects only the latest fetch.
        error = null;
        super.didStartOperation(operation);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void didFinishOperation(Operation operation) {
        // Every fetch operation built here extends RouteFetchOperation, whose result is the
        // collected route list.
        routes = (List<SKRouteInfo>) ((RouteFetchOperation) operation).getResult();
        error = null;
        // save the routes to the cache
        for (SKRouteInfo currentRoute : routes) {
            // Each route ID is saved to the cache, the counterpart of clearAllRoutesFromCache in a
            // forced invalidate.
            SKRouteManager.getInstance().saveRouteToCache(currentRoute.getRouteID());
        }
        if (operation instanceof RouteCalculationTask) {
            RouteCalculationTask op = ((RouteCalculationTask) operation);
            fetchedStart = op.getStartGeoPoint();
            fetchedEnd = op.getDestinationGeoPoint();
        } else {
            fetchedStart = null;
            fetchedEnd = null;
        }
        super.didFinishOperation(operation);
    }

    @Override
    public void didFailOperation(Operation operation, Throwable error) {
        routes = null;
        // On failure, hasRoutes becomes false and getError returns the cause until the next
        // operation starts.
        this.error = error;
        super.didFailOperation(operation, error);
    }
}
