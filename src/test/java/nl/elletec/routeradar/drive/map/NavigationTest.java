/*
 * Exercises navigation end to end on MainActivity. planRoutes signs up, grants location
 * permission, reports a GPS fix through the shadow location manager, searches for Zwolle and waits
 * for the route alternatives; each test then drives the shown views, the application's
 * NavigationSession and its drive prediction model. The last test instead sets a private Config
 * field by reflection around a single fetch. stopNavigation runs after every test to stop
 * navigation, switch auto fetch off and clear the route end, because all three are held by
 * MainApplication and reached from every test.
 */
package nl.elletec.routeradar.drive.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentatec.ngx.map.traffic.SKTrafficUpdateData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.navigation.NavigationSession;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePredictModelImpl;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePredictModelService;
import nl.elletec.routeradar.__legacy__.net.drive.DrivePrediction;
import nl.elletec.routeradar.__legacy__.net.locations.LocationImpl;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.api.geojson.LineString;
import nl.elletec.routeradar.net.config.Config;
import nl.elletec.routeradar.screens.map.MapFragment;
import nl.elletec.routeradar.ui.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** Reports a GPS fix at 90 km/h, as the location manager would. */
    private static void drive(double latitude, double longitude) {
        // 10 m accuracy and 25 m/s, which is 90 km/h, with the current time as the fix time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setSpeed(25f);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation delivers the fix to the app's location listeners.
        shadowOf(locationManager).simulateLocation(location);
        Backend.await(() -> true);
    }

    /** The server's prediction of another mobile speed check on the A28, this far ahead, without its remaining length. */
    private static DrivePrediction prediction(float distance) {
        // Only distance and report are given, so the remaining length stays unset; the float goes
        // into the JSON as its string form, so 450 becomes 450.0.
        return RouteradarApi.getInstance().getGson().fromJson("{\"distance\":" + distance + ",\"report\":{\"rid\":\"r-a28-other\","
                + "\"area_type\":\"road\",\"type\":\"speedcontrol\",\"subtype\":\"mobile\",\"road_location\":{\"road_name\":\"A28\"}}}", DrivePrediction.class);
    }

    private static String reportOf(NotificationManager notifications, int id) {
        // The notification is found by tag DrivePredictModelService and id; its content intent is
        // a PendingIntent whose saved intent names the report under rid.
        return shadowOf(shadowOf(notifications).getNotification("DrivePredictModelService", id).contentIntent).getSavedIntent().getStringExtra("rid");
    }

    /**
     * Signs up, starts the app with a GPS fix 300 m before the A28 speed check of the data file and
     * plans the routes to Zwolle, which pass it.
     */
    private static ActivityController<MainActivity> planRoutes() {
        Backend.signUp();
        // Location permissions are granted before the launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        final ActivityController<MainActivity> controller = Backend.start(Intent.ACTION_MAIN);
        final MainActivity activity = controller.get();
        drive(52.16827, 5.39663);
        // The destination field opens the search screen; a Zwolle result must appear for the typed
        // query, and clicking it returns to the map.
        activity.findViewById(R.id.navigate_destination_location_item).findViewById(R.id.entry).performClick();
        Backend.await(() -> Backend.screen(activity) instanceof SearchFragment);
        final View search = Backend.screen(activity).getView();
        ((TextView) search.findViewById(R.id.entry)).setText("zwolle");
        Backend.await(() -> Backend.findText(search, "Zwolle") != null);
        Backend.clickText(search, "Zwolle");
        Backend.await(() -> Backend.screen(activity) instanceof MapFragment);
        // The route button plans the routes; alternative 1 is shown when they are ready.
        activity.findViewById(R.id.navigate_route_action_button).performClick();
        Backend.await(() -> activity.findViewById(R.id.navigate_route_alternative_1).isShown());
        return controller;
    }

    @After
    public void stopNavigation() {
        // These are held by MainApplication and reached from every test, so each is reset here.
        MainApplication.getNavigationSession().stopNavigation();
        MainApplication.getDrivePredictModel().setIsAutoFetchEnabled(false);
        MainApplication.getRouteContent().setEnd(null);
    }

    @Test
    public void theRoutesToTheDestinationAreShownNavigatedAndRerouted() {
        final MainActivity activity = planRoutes().get();
        View route = activity.findViewById(R.id.navigate_route_alternative_1);
        // Distance uses a decimal comma and duration h:mm followed by u.
        assertEquals("60,6 km", ((TextView) route.findViewById(R.id.driveRouteDistance)).getText().toString());
        assertEquals(" 0:40u", ((TextView) route.findViewById(R.id.driveRouteDuration)).getText().toString());

        activity.findViewById(R.id.navigate_route_action_button).performClick();
        Backend.await(() -> activity.findViewById(R.id.navigate_header_item).isShown());
        NavigationSession session = MainApplication.getNavigationSession();
        int routeId = session.getRoute().getRouteID();
        // a reroute that yields no route with its corridor downloaded keeps the route
        session.onReRoutingStarted();
        session.onAllRoutesCompleted();
        assertEquals(routeId, session.getRoute().getRouteID());
        // a free-drive update's street reaches the header
        session.onFreeDriveUpdated("NL", "Stationsweg", null, null, 25, 27.78);
        Backend.await(() -> "Stationsweg".equals(((TextView) activity.findViewById(R.id.navigate_header_title)).getText().toString()));
        // the no-selection location is found in a list that holds it
        Object none = LocationImpl.newNoSelectionLocation();
        assertTrue(Collections.singletonList(none).contains(none));
        // the route the drive predictions get runs from the car to Zwolle, also once sent as JSON
        LineString line = MainApplication.getDrivePredictModel().getCalculatedRouteGeometry();
        Gson gson = RouteradarApi.getInstance().getGson();
        // The last point is at Zwolle's longitude of about 6.083, and the first comes back as the
        // car's 5.39663 after a Gson round trip, each within 0.001.
        assertEquals(6.0830, line.getLastGeoPoint().getLongitude(), 1e-3);
        assertEquals(5.39663, gson.fromJson(gson.toJson(line), LineString.class).getFirstGeoPoint().getLongitude(), 1e-3);

        // the routing engine finds a route 10 minutes faster
        session.onTrafficUpdated(new SKTrafficUpdateData(SKTrafficUpdateData.SKTrafficUpdateType.ETA_CHANGED_BETTER_ALTERNATIVE, 2400, 2700, 1800));
        Backend.await(() -> activity.findViewById(R.id.navigate_better_route_item).isShown());
        activity.findViewById(R.id.navigate_better_route_item).performClick();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog states the better route as 10 minutes faster.
        assertNotNull(Backend.findText(dialog, "10 min sneller"));
        Backend.clickText(dialog, activity.getString(R.string.better_route_start));
        Backend.await(() -> !activity.findViewById(R.id.navigate_better_route_item).isShown());
        // Taking the better route replaces the route, so its id changes while navigation goes on.
        assertNotEquals(routeId, session.getRoute().getRouteID());
        assertTrue(session.isNavigating());

        // Stop ends navigation and brings the destination field back.
        activity.findViewById(R.id.navigate_header_stop).performClick();
        Backend.await(() -> !session.isNavigating() && activity.findViewById(R.id.navigate_destination_location_item).isShown());

        // the destination navigated to is a recent pick, whatever the case of the query
        activity.findViewById(R.id.navigate_destination_location_item).findViewById(R.id.entry).performClick();
        Backend.await(() -> Backend.screen(activity) instanceof SearchFragment);
        final View search = Backend.screen(activity).getView();
        ((TextView) search.findViewById(R.id.entry)).setText("Zwol");
        Backend.await(() -> Backend.findText(search, activity.getString(R.string.places_header_recently_found)) != null);
    }

    @Test
    public void theRouteSheetComesBackWhenNavigationStopsAfterARotation() {
        ActivityController<MainActivity> controller = planRoutes();
        final MainActivity navigating = controller.get();
        navigating.findViewById(R.id.navigate_route_action_button).performClick();
        Backend.await(() -> navigating.findViewById(R.id.navigate_header_item).isShown());

        // recreate tears down and rebuilds the activity as a configuration change does; the new
        // instance must show the navigation header again.
        final MainActivity activity = controller.recreate().get();
        Backend.await(() -> activity.findViewById(R.id.navigate_header_item).isShown());
        activity.findViewById(R.id.navigate_header_stop).performClick();
        Backend.await(() -> activity.findViewById(R.id.navigate_destination_location_item).isShown());
        // A peek height above zero means the route sheet is visible again.
        assertTrue(BottomSheetBehavior.from(activity.findViewById(R.id.bottomSheet)).getPeekHeight() > 0);
    }

    @Test
    public void whileNavigatingThePredictionsOfTheServerAreShownAndAlerted() {
        final MainActivity activity = planRoutes().get();
        // the system creates the service that the application started on the location command
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Earlier started services wait in the same queue and are skipped in order.
        while (!DrivePredictModelService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Built from the very intent started, then taken through onCreate and onStartCommand with
        // flags 0 and start id 1.
        ServiceController<DrivePredictModelService> service = Robolectric.buildService(DrivePredictModelService.class, started).create().startCommand(0, 1);
        // before auto fetch is on, a fetch has no distance to sample
        MainApplication.getDrivePredictModel().fetch(false);

        activity.findViewById(R.id.navigate_route_action_button).performClick();
        // Starting navigation makes the service go foreground with the active drive notification.
        Backend.await(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification driving = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.drive_notification_title_active), shadowOf(driving).getContentTitle());

        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 3 of the service is posted for the predicted mobile speed check.
        Backend.await(() -> shadowOf(notifications).getNotification("DrivePredictModelService", 3) != null);
        String speedCheck = activity.getString(R.string.report_details_type_speedcontrol_mobile);
        assertEquals(speedCheck, shadowOf(shadowOf(notifications).getNotification("DrivePredictModelService", 3)).getContentTitle());
        assertEquals("A28", MainApplication.getDrivePredictModel().getName());

        // A second fix a little further on updates the route prediction item, which then names the
        // speed check.
        drive(52.16850, 5.39700);
        assertNotNull(Backend.findText(activity.findViewById(R.id.navigate_route_prediction_item), speedCheck));

        // a new report in range while the first is repeated: each notification opens its own report
        MainApplication.getDrivePredictModel().getPredictions().add(prediction(450));
        // Processed on the service directly rather than waiting for a fetch.
        service.get().processDrivePredictModel(MainApplication.getDrivePredictModel());
        assertEquals("r-a28-flits", reportOf(notifications, 2));
        assertEquals("r-a28-other", reportOf(notifications, 3));
        // a point report passed by far more than the feedback radius is behind
        DrivePrediction passed = prediction(-500);
        // At -500 the report lies far past the radius of 50 behind the car.
        passed.updateRelativePosition(50);
        assertEquals(DrivePrediction.RelativePosition.BEHIND, passed.getRelativePosition());
        // Destroyed so the service does not outlive the test.
        service.destroy();
    }

    @Test
    public void inTheBackgroundWithASuspendDelayUnderHalfAMinuteAFetchSuspends() throws Exception {
        Backend.bootstrap();
        DrivePredictModelImpl model = MainApplication.getDrivePredictModel();
        // The suspend delay is a private Config field, so it is set by reflection on the config
        // RouteradarApi holds; 20 is under the half minute of the test name.
        Field delay = Config.class.getDeclaredField("reportNotificationSuspendDelay");
        delay.setAccessible(true);
        delay.set(RouteradarApi.getInstance().config, 20f);
        // Background mode with auto fetch on is the case in which this fetch suspends.
        model.setForegroundMode(false);
        model.setIsAutoFetchEnabled(true);
        model.fetch(false);
        // Set to null after the fetch so the 20 does not reach later tests.
        delay.set(RouteradarApi.getInstance().config, null);
        // no sample is kept, so the car counts as standing still
        assertFalse(model.isAutoFetchEnabled());
    }
}
