/*
 * Tracks one turn-by-turn navigation session as a content item. startNavigation registers the
 * session with the navigation manager singleton as its navigation and traffic listener. Navigation
 * callbacks then copy street names, speeds, distances and advice data into fields through setters
 * that call didChange only when a value really changes. Each batch of setter calls is wrapped in
 * didBeginUpdates/didEndUpdates, which suppresses the per-field notifications, and a single
 * didChange follows the batch. When rerouting starts, the session joins the route listener
 * dispatcher, and a new route whose corridor is downloaded replaces the current one. Most
 * callbacks return early while not navigating.
 */
package nl.elletec.routeradar.__legacy__.navigation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.impl.AbstractContentItem;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.traffic.SKTrafficListener;
import com.zentatec.ngx.map.traffic.SKTrafficUpdateData;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.navigation.SKNavigationState;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteJsonAnswer;
import com.zentatec.ngx.routing.SKRouteListener;

import java.lang.reflect.Method;

import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.sktools.AdvicePlayer;

public class NavigationSession extends AbstractContentItem implements SKTrafficListener, SKNavigationListener, SKRouteListener {

    // navigation state

    private boolean destinationReached;
    /**
     * The route being navigated; null after stopNavigation, and replaced through setRoute.
     */
    private SKRouteInfo route;
    /**
     * Candidate route from the current rerouting; set only when its corridor is downloaded and
     * cleared when rerouting starts.
     */
    private SKRouteInfo newRoute;

    private boolean lastAdvice;
    /**
     * Kept as reported (an int); getAdviceTimeToDestination widens it to double.
     */
    private int adviceTimeToDestination;
    private double distanceToDestination;

    /**
     * Latest traffic update of one of the three better-alternative types, or null; read by
     * hasBetterAlternative and the duration getters.
     */
    private SKTrafficUpdateData trafficUpdate;

    /**
     * Written by both navigation-state and free-drive updates.
     */
    private double currentSpeed;
    private double speedLimit;

    private String currentStreetName;
    private String nextStreetName;
    private SKNavigationState.SKStreetType nextStreetType;

    private double adviceDistance;

    /**
     * Trimmed to null, so blank exit numbers are stored as null.
     */
    private String exitNumber;
    /**
     * Trimmed path of the visual advice image; a change invalidates visualAdviceBitmap.
     */
    private String visualAdviceFile;
    /**
     * Lazily decoded image for visualAdviceFile; null until first requested, after a file change,
     * or when decoding failed.
     */
    private Bitmap visualAdviceBitmap;

    /**
     * Guard for the callbacks: set by startNavigation, cleared by stopNavigation.
     */
    private boolean navigating;

    /**
     * Defaults to false, so advice audio plays only after setAudioEnabled(true).
     */
    private boolean audioEnabled;
    /**
     * Settings of the running navigation, kept so restartNavigation can start again with the same
     * values.
     */
    private SKNavigationSettings navigationSettings;

    /**
     * True between didBeginUpdates and didEndUpdates; didChange is swallowed while it is set.
     */
    private boolean updating;

    // content item updates

    @Override
    public void didBeginUpdates() {
        super.didBeginUpdates();
        // Set after the super call, so setters called from now on stop notifying until
        // didEndUpdates.
        updating = true;
    }

    @Override
    public void didEndUpdates() {
        super.didEndUpdates();
        // Cleared here so notifications work again; callers follow with one explicit didChange.
        updating = false;
    }

    @Override
    public void didChange() {
        // Suppresses per-field notifications during a batch. For example, three fields changing in
        // one onUpdateNavigationState give one notification instead of four.
        if (!updating) {
            super.didChange();
        }
    }

    // state

    public boolean isNavigating() {
        return navigating;
    }

    /**
     * Starts navigation, stopping a running navigation first.
     */

    public void startNavigation(SKMapSurfaceView mapView, SKRouteInfo route, SKNavigationSettings.SKNavigationType navigationType, boolean autoZoom) {

        // stop if navigating already
        if (navigating) {
            // Stopping first resets the route, traffic update and listeners and sends a
            // notification, so the new session starts from reset state.
            stopNavigation();
        }

        // create navigation settings
        final SKNavigationSettings navigationSettings = new SKNavigationSettings();
        // Navigation type comes from the caller; distance unit and mode are fixed below, whatever
        // the arguments.
        navigationSettings.setNavigationType(navigationType);

        // With auto zoom, the zoom level configurations come from the API config; without it, auto
        // zoom is turned off through reflection and the configurations are set to null.
        if (autoZoom) {
            // default zoom levels
            navigationSettings.setZoomLevelConfigurations(RouteradarApi.getInstance().config.getZoomLevelConfigurations());
        } else {
            // disable zoom
            disableAutoZoom();
            // set zoom level configs to null
            navigationSettings.setZoomLevelConfigurations(null);
        }

        navigationSettings.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS);
        navigationSettings.setNavigationMode(SKNavigationSettings.SKNavigationMode.CAR);

        // set up navigation
        final SKNavigationManager navigationManager = SKNavigationManager.getInstance();
        // Map view and listeners are attached to the singleton manager before navigation starts.
        navigationManager.setMapView(mapView);
        navigationManager.setNavigationListener(this);
        navigationManager.setTrafficListener(this);

        // update state
        navigating = true;
        // State is set before the start call, so any callback that arrives after starting passes
        // the navigating guard.
        this.route = route;
        destinationReached = false;
        lastAdvice = false;
        // Kept for restartNavigation.
        this.navigationSettings = navigationSettings;

        // start navigation
        navigationManager.startNavigation(navigationSettings);
    }

    public void stopNavigation() {

        // No-op when already stopped, so repeated calls are harmless.
        if (!navigating) {
            return;
        }

        // stop navigation
        final SKNavigationManager navigationManager = SKNavigationManager.getInstance();
        navigationManager.stopNavigation();

        // reset state
        trafficUpdate = null;
        route = null;
        destinationReached = false;
        // Cleared before listeners are detached, so callbacks arriving in between are dropped by
        // the navigating guard.
        navigating = false;
        navigationSettings = null;

        // notify changes
        didChange();

        // reset map view and listener
        navigationManager.setNavigationListener(null);
        // Detached only after the change notification, so observers see the reset state first.
        navigationManager.setTrafficListener(null);
        navigationManager.setMapView(null);
    }

    public void restartNavigation(SKMapSurfaceView mapView) {

        // Requires a running session, because the restart reuses navigationSettings, which
        // stopNavigation sets to null.
        if (!navigating) {
            return;
        }

        // reset map view
        final SKNavigationManager navigationManager = SKNavigationManager.getInstance();
        // Attaches the given map view before the stop/start pair, so the restarted navigation uses
        // it.
        navigationManager.setMapView(mapView);

        // stop navigation
        navigationManager.stopNavigation();

        // start navigation with last settings
        navigationManager.startNavigation(navigationSettings);
    }

    public void clearTrafficUpdate() {

        // Ignored when not navigating; otherwise it notifies even if no update was kept.
        if (!navigating) {
            return;
        }

        // hasBetterAlternative returns false until the next qualifying traffic update arrives.
        trafficUpdate = null;

        // notify changes
        didChange();
    }

    public void setAudioEnabled(boolean audioEnabled) {
        // Only read when advice audio arrives; no change notification is sent.
        this.audioEnabled = audioEnabled;
    }

    // reading state - general

    public SKRouteInfo getRoute() {
        return route;
    }

    // reading state - smart traffic updates

    public boolean hasBetterAlternative() {

        // With no kept update there is never a better alternative.
        if (null == trafficUpdate) {
            return false;
        }

        switch (trafficUpdate.getType()) {
            case ETA_CHANGED_NO_ALTERNATIVE:
                return false;
            // Example: old duration 1500 and new 1200 give 300 ≥ 240, so true; old 1500 and new
            // 1300 give 200, so false.
            case ETA_CHANGED_BETTER_ALTERNATIVE:
                // true only if the new route is at least 4 * 60 shorter
                return getOldRouteDuration() - getNewRouteDuration() >= 4 * 60;
            // Kept by onTrafficUpdated, but a better route with unchanged arrival time is not
            // reported as better.
            case ETA_UNCHANGED_BETTER_ALTERNATIVE:
                return false;
            case BLOCKAGE_FOUND_NO_ALTERNATIVE:
                return false;
            // A blockage with an alternative always counts, whatever the durations are.
            case BLOCKAGE_FOUND_BETTER_ALTERNATIVE:
                return true;
            case LOST_TRAFFIC_INFO:
                return false;
            default:
                return false;
        }
    }

    public int getOldRouteDuration() {
        // Returns 0 when no update is kept.
        return null != trafficUpdate ? trafficUpdate.getOldDurationOfCurrentRoute() : 0;
    }

    public int getNewRouteDuration() {
        return null != trafficUpdate ? trafficUpdate.getDurationOfNewRoute() : 0;
    }

    // reading state

    public boolean isLastAdvice() {
        return lastAdvice;
    }

    public boolean isDestinationReached() {
        return destinationReached;
    }

    public double getAdviceTimeToDestination() {
        // The int field is widened to double.
        return adviceTimeToDestination;
    }

    public double getDistanceToDestination() {
        return distanceToDestination;
    }

    public double getSpeedLimit() {
        return speedLimit;
    }

    public String getCurrentStreetName() {
        return currentStreetName;
    }

    public String getNextStreetName() {
        return nextStreetName;
    }

    public String getExitNumber() {
        return exitNumber;
    }

    public double getAdviceDistance() {
        return adviceDistance;
    }

    public Bitmap getVisualAdviceBitmap() {
        // Decoded on first request and cached; if decoding fails the result stays null, so the
        // next call tries again.
        if (null == visualAdviceBitmap) {
            visualAdviceBitmap = decodeBitmap(visualAdviceFile);
        }

        return visualAdviceBitmap;
    }

    // SKNavigationListener implementation

    @Override
    public void onDestinationReached() {

        if (!navigating) {
            return;
        }

        // The setter notifies only on the first arrival, so a repeated callback does nothing.
        setDestinationReached(true);
    }

    private void setDestinationReached(boolean destinationReached) {
        // Notifies only on a real change; the other private setters follow the same pattern.
        if (destinationReached != this.destinationReached) {
            this.destinationReached = destinationReached;

            // notify changes
            didChange();
        }
    }

    @Override
    public void onSignalNewAdviceWithAudioFiles(String[] audioFiles, boolean specialSoundFile) {
        // Plays the files only while navigating with audio enabled; specialSoundFile is not used.
        if (navigating && audioEnabled) {
            AdvicePlayer.getInstance().playAdvice(audioFiles, 1);
        }
    }

    @Override
    public void onSignalNewAdviceWithInstruction(String instruction) {
    }

    @Override
    public void onSpeedExceededWithAudioFiles(String[] audioFiles, boolean specialSoundFile) {
    }

    @Override
    public void onSpeedExceededWithInstruction(String instruction, boolean specialSoundFile) {
    }

    @Override
    public void onUpdateNavigationState(SKNavigationState navigationState) {
        if (!navigating) {
            return;
        }

        // begin updates
        didBeginUpdates();

        // The finally block always resets the updating flag, even if a getter or setter throws;
        // otherwise every later didChange would be swallowed. The didChange after the block is
        // unconditional, so each state callback notifies at least once.
        try {
            // fetch data
            setCurrentStreetName(navigationState.getCurrentAdviceCurrentStreetName());
            setCurrentSpeed(navigationState.getCurrentSpeed());
            setSpeedLimit(navigationState.getCurrentSpeedLimit());
            setAdviceTimeToDestination(navigationState.getCurrentAdviceTimeToDestination());
            setDistanceToDestination(navigationState.getDistanceToDestination());
            setExitNumber(navigationState.getCurrentAdviceExitNumber());
            setNextStreetName(navigationState.getCurrentAdviceNextStreetName());
            setNextStreetType(navigationState.getCurrentAdviceNextOsmStreetType());
            setAdviceDistance(navigationState.getCurrentAdviceDistanceToAdvice());
            // A changed path also drops the cached bitmap (see setVisualAdviceFile).
            setVisualAdviceFile(navigationState.getCurrentAdviceVisualAdviceFile());
            setLastAdvice(navigationState.isLastAdvice());

        } finally {
            // end updates
            didEndUpdates();
        }

        // notify changes
        didChange();
    }

    @Override
    public void onVisualAdviceChanged(boolean firstVisualAdviceChange, boolean isVisualAdviceShown, SKNavigationState navigationState) {
    }

    @Override
    public void onTunnelEvent(boolean tunnelInfo) {
    }

    @Override
    public void onViaPointReached(int pointNumber) {
    }

    private void setLastAdvice(boolean lastAdvice) {
        if (lastAdvice != this.lastAdvice) {
            this.lastAdvice = lastAdvice;
            didChange();
        }
    }

    private void setCurrentStreetName(String currentStreetName) {

        // Blank names become null; the comma-below forms of t, T, S and s (U+021B, U+021A, U+0218,
        // U+0219) are replaced with their cedilla forms before comparing.
        currentStreetName = normalizeDiacritics(currentStreetName);
        // TextUtils.equals treats two nulls as equal, so null to null sends no notification.
        if (!TextUtils.equals(currentStreetName, this.currentStreetName)) {
            this.currentStreetName = currentStreetName;
            didChange();
        }
    }

    private void setCurrentSpeed(double currentSpeed) {
        // Exact double comparison: any difference, however small, notifies.
        if (currentSpeed != this.currentSpeed) {
            this.currentSpeed = currentSpeed;
            didChange();
        }
    }

    private void setSpeedLimit(double speedLimit) {
        if (speedLimit != this.speedLimit) {
            this.speedLimit = speedLimit;
            didChange();
        }
    }

    private void setAdviceTimeToDestination(int adviceTimeToDestination) {
        if (adviceTimeToDestination != this.adviceTimeToDestination) {
            this.adviceTimeToDestination = adviceTimeToDestination;
            didChange();
        }
    }

    private void setDistanceToDestination(double distanceToDestination) {
        if (distanceToDestination != this.distanceToDestination) {
            this.distanceToDestination = distanceToDestination;
            didChange();
        }
    }

    private void setNextStreetName(String nextStreetName) {

        nextStreetName = normalizeDiacritics(nextStreetName);
        if (!TextUtils.equals(nextStreetName, this.nextStreetName)) {
            this.nextStreetName = nextStreetName;
            didChange();
        }
    }

    private void setNextStreetType(SKNavigationState.SKStreetType nextStreetType) {
        // Enum values are compared by identity.
        if (nextStreetType != this.nextStreetType) {
            this.nextStreetType = nextStreetType;
            didChange();
        }
    }

    private void setAdviceDistance(double adviceDistance) {
        if (adviceDistance != this.adviceDistance) {
            this.adviceDistance = adviceDistance;
            didChange();
        }
    }

    private void setExitNumber(String exitNumber) {
        // Example: "  " becomes null and " 12 " becomes "12" before the comparison.
        exitNumber = trimToNull(exitNumber);
        if (!TextUtils.equals(exitNumber, this.exitNumber)) {
            this.exitNumber = exitNumber;
            didChange();
        }
    }

    private void setVisualAdviceFile(String visualAdviceFile) {
        visualAdviceFile = trimToNull(visualAdviceFile);
        if (!TextUtils.equals(visualAdviceFile, this.visualAdviceFile)) {
            this.visualAdviceFile = visualAdviceFile;
            // Dropping the cache makes getVisualAdviceBitmap decode the new file on its next call.
            visualAdviceBitmap = null;
            didChange();
        }
    }

    // SKTrafficListener implementation

    @Override
    public void onTrafficUpdated(SKTrafficUpdateData trafficUpdate) {
        if (!navigating) {
            return;
        }

        // keep only updates of these types, drop all others
        switch (trafficUpdate.getType()) {
            case ETA_CHANGED_BETTER_ALTERNATIVE:
            case ETA_UNCHANGED_BETTER_ALTERNATIVE:
            case BLOCKAGE_FOUND_BETTER_ALTERNATIVE:
                setTrafficUpdate(trafficUpdate);
                break;

            default:
                setTrafficUpdate(null);
                break;
        }
    }

    private void setTrafficUpdate(SKTrafficUpdateData trafficUpdate) {
        // Compared by reference: a new update object with the same contents still notifies, while
        // null to null does not.
        boolean updated = this.trafficUpdate != trafficUpdate;

        this.trafficUpdate = trafficUpdate;

        if (updated) {
            didChange();
        }
    }

    @Override
    public void onReRoutingStarted() {

        if (!navigating) {
            return;
        }

        // drop state
        newRoute = null;
        // Clears the earlier candidate, so only a route from this rerouting can be adopted, and
        // hides any earlier alternative.
        trafficUpdate = null;

        // notify changes
        didChange();

        // Receives the route calculation callbacks for this rerouting through the dispatcher; the
        // session is removed again on failure or when all routes are complete.
        RouteradarApplication.getRouteListenerDispatcher().addListener(this);
    }

    @Override
    public void onFreeDriveUpdated(String currentCountryCode, String currentStreetName, String currentRegionIsoCode, SKNavigationState.SKStreetType streetType, double speed, double speedLimit) {

        if (!navigating) {
            return;
        }

        // begin updates
        didBeginUpdates();

        // Same batch pattern as onUpdateNavigationState, with only street name, speed and speed
        // limit.
        try {
            // fetch data
            setCurrentStreetName(currentStreetName);
            setCurrentSpeed(speed);
            setSpeedLimit(speedLimit);

        } finally {
            // end updates
            didEndUpdates();
        }

        // notify changes
        didChange();
    }

    // SKRouteListener implementation

    @Override
    public void onRouteCalculationCompleted(SKRouteInfo route) {
        if (!navigating) {
            return;
        }

        // Only routes with a downloaded corridor become candidates; if several complete, the last
        // one that qualifies wins.
        if (route.isCorridorDownloaded()) {
            newRoute = route;
        }
    }

    @Override
    public void onRouteCalculationFailed(SKRoutingErrorCode errorCode) {
        // Unregisters whether or not navigation is still running; newRoute keeps any earlier
        // candidate.
        RouteradarApplication.getRouteListenerDispatcher().removeListener(this);
    }

    @Override
    public void onAllRoutesCompleted() {
        // Removed before the navigating check, so the session leaves the dispatcher even after
        // navigation has stopped.
        RouteradarApplication.getRouteListenerDispatcher().removeListener(this);

        if (!navigating) {
            return;
        }

        // Without a route whose corridor is downloaded, the current route stays.
        if (newRoute != null) {
            // setRoute notifies only if the route ID differs from the current one.
            setRoute(newRoute);
        }
    }

    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer) {
    }

    @Override
    public void onOnlineRouteComputationHanging(int status) {
    }

    // helpers

    public void setRoute(SKRouteInfo route) {

        // detect alternative
        boolean alternative = false;
        // When both routes are present, their IDs decide. Otherwise a change means exactly one is
        // null: old null and new set notifies, both null does not. Example: ID 5 to ID 7 notifies,
        // ID 5 to ID 5 does not.
        if (null != this.route && null != route) {
            alternative = this.route.getRouteID() != route.getRouteID();
        } else {
            alternative = null != this.route || null != route;
        }

        // set route
        this.route = route;

        if (alternative) {
            // notify changes
            didChange();
        }
    }

    private static String trimToNull(String text) {
        // Null or empty input becomes null before trimming.
        if (TextUtils.isEmpty(text)) {
            text = null;
        } else {
            text = text.trim();
        }

        // Catches strings that are empty after trimming, such as "   ".
        if (TextUtils.isEmpty(text)) {
            text = null;
        }

        return text;
    }

    private static String normalizeDiacritics(String text) {
        text = trimToNull(text);
        // After trimToNull this branch is taken only for null input.
        if (TextUtils.isEmpty(text)) {
            text = null;
        } else {
            text = text.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015e").replace("\u0219", "\u015f");
        }

        return text;
    }

    private static Bitmap decodeBitmap(final String file) {
        Bitmap result = null;

        try {
            // Returns null when the file cannot be decoded; an OutOfMemoryError is swallowed, so
            // the getter returns null instead of failing.
            result = BitmapFactory.decodeFile(file);
        } catch (OutOfMemoryError ignore) {
        }

        return result;
    }

    /**
     * Calls the manager's declared method setautozoom(boolean) through reflection with false.
     * getDeclaredMethod searches only the runtime class itself. Any failure is printed and
     * ignored, leaving auto zoom as it was.
     */
    private void disableAutoZoom() {
        // obtain navigation manager
        final SKNavigationManager navigationManager = SKNavigationManager.getInstance();
        // invoke the manager's setautozoom method by reflection to turn auto zoom off
        try {
            final Class<?>[] parameters = new Class<?>[]{boolean.class};
            final Method method = navigationManager.getClass().getDeclaredMethod("setautozoom", parameters);
            method.setAccessible(true);
            method.invoke(navigationManager, new Object[]{false});
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // disable content item fetching

    @Override
    protected Operation getFetchOperation(boolean manual) {
        // Returns no fetch operation; the state here comes only from the navigation callbacks.
        return null;
    }
}
