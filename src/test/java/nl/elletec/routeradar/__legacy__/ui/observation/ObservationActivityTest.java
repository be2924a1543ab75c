package nl.elletec.routeradar.__legacy__.ui.observation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.activities.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ObservationActivityTest {

    /** Opens the main screen with location permission, so that the map starts the location tracker. */
    private static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Backend.launch(Intent.ACTION_MAIN);
    }

    /** The GPS provider delivers a fix at this position, as the device would. */
    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The accuracy and the current timestamp make the fix look like a fresh one from the
        // device.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager.
        shadowOf(locationManager).simulateLocation(location);
        // Waits until the app's session state holds the fix, so the observation built afterwards
        // has a position.
        Backend.await(() -> RouteradarApplication.sessionState.getLastLocation() != null);
    }

    /** Taps the map's observation button and starts the activity that MainActivity asks for. */
    private static ObservationActivity observe(MainActivity main) {
        main.findViewById(R.id.driveObservationButton).performClick();
        // peek leaves the intent recorded; the next line takes it.
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ObservationActivity.class, intent).setup().get();
    }

    /** Picks the type at this position of the type list; returns the view of its screen. */
    private static View chooseType(ObservationActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getChildAt needs the row to be laid out, and the position serves as both position and
        // id.
        list.performItemClick(list.getChildAt(position), position, position);
        // The type list is itself a fragment in the container, so its replacement shows that the
        // chosen type's screen has arrived.
        Backend.await(() -> !(activity.getFragmentManager().findFragmentById(R.id.container)
                instanceof ObservationActivity.ObservationTypeFragment));
        return activity.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Taps the radio button of a choice. */
    private static void pick(View choice) {
        ((ViewGroup) choice).getChildAt(0).performClick();
    }

    private static void send(ObservationActivity activity, View screen) {
        View button = screen.findViewById(R.id.observationSendButton);
        // The button stays disabled until the required choices are made, as the first test checks
        // before it picks anything.
        assertTrue(button.isEnabled());
        button.performClick();
        // Sending finishes the activity at once; delivery to the server is awaited by the caller.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTrafficJamWithAGpsFixIsStoredWithItsTypeAndPosition() {
        String email = Backend.signUp();
        MainActivity main = launch();
        fix(52.09, 5.12);
        ObservationActivity activity = observe(main);
        // Row 0 is the traffic jam type.
        View screen = chooseType(activity, 0);
        View send = screen.findViewById(R.id.observationSendButton);
        // Disabled until both a jam kind and a lane are picked.
        assertFalse(send.isEnabled());
        pick(screen.findViewById(R.id.observationTrafficJamSlowStationaryRadioButtonLayout));
        pick(screen.findViewById(R.id.observationMyLaneRadioButtonLayout));
        send(activity, screen);

        // Waits until the server's list for this e-mail holds exactly one entry.
        Backend.await(() -> Backend.server().getObservations(email).size() == 1);
        JsonObject observation = Backend.server().getObservations(email).get(0);
        assertEquals("jam", observation.get("type").getAsString());
        assertEquals("slow-stopped", observation.get("subtype").getAsString());
        assertEquals("drive", observation.get("direction").getAsString());
        // The coordinates are stored in longitude, latitude order, so 5.12 comes before 52.09.
        JsonArray coordinates = observation.getAsJsonObject("context").getAsJsonObject("location")
                .getAsJsonArray("coordinates");
        assertEquals(5.12, coordinates.get(0).getAsDouble(), 1e-6);
        assertEquals(52.09, coordinates.get(1).getAsDouble(), 1e-6);
    }

    @Test
    public void aMaxSpeedMapErrorIsStoredWithThePickedSpeed() {
        String email = Backend.signUp();
        MainActivity main = launch();
        fix(52.37, 4.89);
        ObservationActivity activity = observe(main);
        // Row 4 opens the map error menu, from which max speed is chosen.
        View menu = chooseType(activity, 4);
        menu.findViewById(R.id.observationMapErrorMaxSpeed).performClick();
        Backend.await(() -> activity.getFragmentManager().findFragmentById(R.id.container)
                instanceof MaxSpeedObservationFragment);
        View screen = activity.getFragmentManager().findFragmentById(R.id.container).getView();
        assertFalse(screen.findViewById(R.id.observationSendButton).isEnabled());

        // With no road type from the predictions the speeds of all road types are offered.
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.observationMaxSpeedList);
        // Row 3, second choice: with two speeds per row rising from 30 in steps of 10, that is
        // 100, which the stored speed confirms.
        pick(((ViewGroup) rows.getChildAt(3)).getChildAt(1)); // 30 40 / 50 60 / 70 80 / 90 100
        send(activity, screen);

        Backend.await(() -> Backend.server().getObservations(email).size() == 1);
        JsonObject observation = Backend.server().getObservations(email).get(0);
        assertEquals("max-speed", observation.get("type").getAsString());
        // A delta of 0 requires exactly 100.
        assertEquals(100f, observation.get("speed").getAsFloat(), 0f);
    }

    @Test
    public void withoutAGpsFixASpeedCheckIsNotSent() {
        String email = Backend.signUp();
        MainActivity main = launch();
        ObservationActivity activity = observe(main);
        // Row 1 is the speed check type, and no fix has been given yet.
        View screen = chooseType(activity, 1);
        pick(screen.findViewById(R.id.observationSpeedcontrolMobileRadioButtonLayout));
        // send still passes: the button is enabled and the activity finishes even without a
        // position.
        send(activity, screen);

        // A later observation with a fix still arrives alone.
        fix(52.0, 5.0);
        // The same main activity starts a second ObservationActivity, now with a fix.
        ObservationActivity next = observe(main);
        View other = chooseType(next, 4);
        other.findViewById(R.id.observationMapErrorOther).performClick();
        Backend.await(() -> next.getFragmentManager().findFragmentById(R.id.container)
                instanceof MapErrorOtherObservationFragment);
        send(next, next.getFragmentManager().findFragmentById(R.id.container).getView());
        // Exactly one stored observation, and the next line shows it is the map error, so the
        // speed check was never sent.
        Backend.await(() -> Backend.server().getObservations(email).size() == 1);
        List<JsonObject> stored = Backend.server().getObservations(email);
        assertEquals("map-error", stored.get(0).get("type").getAsString());
    }
}
