/*
 * Route calculation operation. When executed, it builds route settings from its constructor
 * arguments and the app's highway, toll and ferry preferences, then hands them to the route
 * manager singleton. How traffic is used depends on whether navigation is active. Results arrive
 * through the route manager's listener, not through this class.
 */
package nl.elletec.routeradar.__legacy__.navigation;

import com.zaltaro.model.content.ModelSource;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.routing.SKRouteRestrictions;
import com.zentatec.ngx.routing.SKRouteSettings;

import java.util.List;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;

public class RouteCalculationTask extends RouteFetchOperation {

    /**
     * Inputs captured at construction; waypoints may be null or empty, and both coordinates must
     * be non-null for the GeoPoint getters.
     */
    final SKRouteSettings.SKRouteMode routeMode;
    final boolean routeExposed;
    final SKCoordinate startCoordinate;
    final SKCoordinate destinationCoordinate;
    final List<SKPosition> waypoints;

    public RouteCalculationTask(ModelSource source, SKRouteSettings.SKRouteMode routeMode, SKCoordinate startCoordinate, SKCoordinate destinationCoordinate, boolean routeExposed, List<SKPosition> waypoints) {
        super(source, false);
        this.routeMode = routeMode;
        this.routeExposed = routeExposed;
        this.startCoordinate = startCoordinate;
        this.destinationCoordinate = destinationCoordinate;
        this.waypoints = waypoints;
    }

    @Override
    protected void execute() {
        // Base execution runs before the route request is built.
        super.execute();

        // create settings
        final SKRouteSettings settings = new SKRouteSettings();
        settings.setRouteMode(routeMode);
        // CAR_SHORTEST asks for one route; every other mode asks for up to three.
        settings.setMaximumReturnedRoutes(SKRouteSettings.SKRouteMode.CAR_SHORTEST == routeMode ? 1 : 3);
        settings.setStartCoordinate(startCoordinate);
        settings.setDestinationCoordinate(destinationCoordinate);
        settings.setRouteExposed(routeExposed);

        // set route restrictions
        final SKRouteRestrictions restrictions = new SKRouteRestrictions();
        // The app stores include flags, which are negated into avoid restrictions: highways not
        // included means highways avoided.
        restrictions.setHighWaysAvoided(!RouteradarApplication.isIncludeHighways());
        restrictions.setTollRoadsAvoided(!RouteradarApplication.isIncludeTollRoads());
        restrictions.setFerriesAvoided(!RouteradarApplication.isIncludeFerries());
        settings.setRouteRestrictions(restrictions);

        // set traffic
        if (RouteradarApplication.isNavigationActive()) {
            settings.setWaitForCorridorDownload(false);
            settings.setUseLiveTraffic(false);
            settings.setUseLiveTrafficETA(false);
            SKRouteManager.getInstance().setTrafficRoutingMode(SKMapSettings.SKTrafficMode.DISABLED);

        } else {
            settings.setWaitForCorridorDownload(true);
            settings.setUseLiveTraffic(true);
            settings.setUseLiveTrafficETA(true);
            SKRouteManager.getInstance().setTrafficRoutingMode(SKMapSettings.SKTrafficMode.FLOW_ONLY);
        }

        // calculate route
        if (null == waypoints || 0 == waypoints.size()) {
            SKRouteManager.getInstance().calculateRoute(settings);
        } else {
            // With waypoints, the current route is cleared first and the calculation goes through
            // the point list.
            SKRouteManager.getInstance().clearCurrentRoute();
            SKRouteManager.getInstance().calculateRouteWithPoints(waypoints, settings);
        }

    }

    public GeoPoint getStartGeoPoint() {
        // Builds a new GeoPoint on each call; throws if startCoordinate is null.
        return new GeoPoint(startCoordinate.getLatitude(), startCoordinate.getLongitude());
    }

    public GeoPoint getDestinationGeoPoint() {
        return new GeoPoint(destinationCoordinate.getLatitude(), destinationCoordinate.getLongitude());
    }
}
