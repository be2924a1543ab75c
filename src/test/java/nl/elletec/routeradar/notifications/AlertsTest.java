/*
 * Drives the alerts page of the main screen against the test server behind Backend, as a signed-up
 * user with a registered device would. Helpers create devices and alerts straight through the
 * server's device endpoints with OkHttp, so the app can only learn of them from the server. Other
 * helpers open the alerts tab, find a view by its exact text and tap the list row that holds it.
 * The tests cover listing, a swipe refresh that registers the device again, editing a weekday time
 * window, deleting, picking a road from the road search, and a save that fails because the alert
 * was already deleted on the server.
 */
package nl.elletec.routeradar.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.devices.notifications.Notification;
import nl.elletec.routeradar.services.RouteradarRegistrationIntentService;
import nl.elletec.routeradar.ui.RoadSearchFragment;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /** The push token the app registers its device with. */
    private static String token() throws IOException {
        // storeAlert registers its device under this token, and the road search test later looks
        // that device up on the server by the same token.
        return InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("YOUR_GCM_SENDER_ID", "GCM");
    }

    /** A device call of the backend contract (no authorization), as another install would make it. */
    private static JsonElement call(String method, String path, String json) throws IOException {
        // A null json sends no body, which is how the GET and DELETE calls below are made.
        RequestBody body = json == null ? null : RequestBody.create(MediaType.get("application/json"), json);
        // path is appended to the base URL as it stands, so it is given without a leading slash,
        // e.g. base URL plus "devices/abc/notifications".
        Request request = new Request.Builder().url(Backend.server().getBaseUrl() + path).method(method, body).build();
        // try-with-resources closes the response once its body has been read; the reply is parsed
        // as JSON whatever its status code.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string());
        }
    }

    /** Stores a road alert on the server for this install's device; returns the device's did. */
    private static String storeAlert(String roadName) throws IOException {
        // The POST answers with the created device, and its did is the key for the alert call that
        // follows.
        String did = call("POST", "devices", "{\"os\":\"android\",\"token\":\"" + token() + "\"}")
                .getAsJsonObject().get("did").getAsString();
        // The alert is active on weekdays from 07:00 to 19:00 and paused at weekends; the edit
        // test changes only the weekday start and expects 19:00 to stay. roadName is pasted into
        // the JSON unescaped, so it must not contain quotes or backslashes.
        call("POST", "devices/" + did + "/notifications", "{\"type\":\"road\",\"status\":\"active\",\"road_name\":\""
                + roadName + "\",\"topics\":[\"speedcontrol\"],\"weekdays\":{\"status\":\"active\",\"windowstart\":\"07:00\","
                + "\"windowend\":\"19:00\"},\"weekend\":{\"status\":\"paused\",\"windowstart\":\"09:00\",\"windowend\":\"17:00\"}}");
        return did;
    }

    /** Signs up, starts the app with its device registration and opens the alerts page. */
    private static MainActivity openAlerts() {
        Backend.signUp();
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        // Starts the device registration with the push token, so that the user has a device whose
        // alerts the page can load.
        Backend.startService(RouteradarRegistrationIntentService.class);
        ((BottomNavigationView) Backend.screen(activity).getView().findViewById(R.id.main_navigation))
                .setSelectedItemId(R.id.navigation_notifications);
        return activity;
    }

    private static RecyclerView alertsPage(MainActivity activity) {
        return Backend.screen(activity).getView().findViewById(R.id.notification_list);
    }

    /** Finds the view showing this text under the given view. */
    private static View find(View view, String text) {
        // Depth-first search: a TextView whose whole text equals text matches; otherwise children
        // are searched in order and the first match is returned; null when nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list that shows this text. */
    private static void tapRow(RecyclerView list, String text) {
        View row = find(list, text);
        // Climbs from the matched text view up to the list's direct child, which is the row
        // itself; if the text is not found, row is null and this line throws.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        Backend.await(() -> true);
    }

    @Test
    public void theAlertsPageListsTheAlertsOfTheDeviceFromTheServer() throws IOException {
        // The alert is stored before the app starts, so the page can only have it from the server.
        storeAlert("A12");
        final MainActivity activity = openAlerts();
        Backend.await(() -> find(alertsPage(activity), "A12") != null);
        // The row also shows the road-type title string next to the road name.
        assertNotNull(find(alertsPage(activity), activity.getString(R.string.notification_type_road_title)));
    }

    @Test
    public void aSwipeThatRegistersTheDeviceAgainStopsItsSpinnerAndListsTheAlerts() throws IOException {
        storeAlert("A12");
        final MainActivity activity = openAlerts();
        Backend.await(() -> find(alertsPage(activity), "A12") != null);

        // a new token makes the device register again when the user swipes
        MainApplication.getInstance().setGcmRegistrationId(new String(token()));
        final SwipeRefreshLayout refresh = Backend.screen(activity).getView().findViewById(R.id.refresh_notification_list);
        // Turns the spinner on by hand, because onRefresh is called directly through the private
        // mListener field rather than through a real swipe gesture.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Once the device model has a device again, the spinner must already be off and the alert
        // still listed.
        Backend.await(() -> MainApplication.getDeviceModel().hasDevice());
        assertFalse(refresh.isRefreshing());
        assertNotNull(find(alertsPage(activity), "A12"));
    }

    @Test
    public void anAlertOfAnotherTypeOpensAnEmptyEditScreen() {
        final MainActivity activity = openAlerts();
        // A "route" alert with the default topics and time frames, i.e. a type other than road.
        Notification other = new Notification("route", Notification.STATUS_ACTIVE, Arrays.asList(Notification.defaultTopics),
                Notification.TimeFrame.defaultWeekdaysTimeFrame(), Notification.TimeFrame.defaultWeekendTimeFrame());
        // Posting this event with the alert's arguments opens the edit screen without going
        // through the list.
        EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_NOTIFICATION_EDIT_FRAGMENT, NotificationEditFragment.buildArguments(other)));
        Backend.await(() -> Backend.screen(activity) instanceof NotificationEditFragment);
        // The edit fragment is on top but has no view for this type.
        assertNull(Backend.screen(activity).getView());
    }

    @Test
    public void anAlertIsEditedWithItsPickedTimesAndDeletedOnTheServer() throws IOException {
        final String did = storeAlert("A12");
        final MainActivity activity = openAlerts();
        Backend.await(() -> find(alertsPage(activity), "A12") != null);

        tapRow(alertsPage(activity), "A12");
        View edit = Backend.screen(activity).getView();
        assertTrue(Backend.screen(activity) instanceof NotificationEditFragment);
        // Opens the time picker of the weekday start time; the dialog is the latest one
        // Robolectric recorded.
        edit.findViewById(R.id.notification_weekdays_time_window).findViewById(R.id.time_window_start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 8:30 is picked and confirmed, so the server must afterwards hold "08:30" as windowstart,
        // while windowend stays at the "19:00" that storeAlert wrote.
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.notification_save).performClick();
        // The edit screen closing marks the end of the save.
        Backend.await(() -> !(Backend.screen(activity) instanceof NotificationEditFragment));
        // Index 0 because the device has only the one alert that storeAlert made.
        JsonObject stored = call("GET", "devices/" + did + "/notifications", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("08:30", stored.getAsJsonObject("weekdays").get("windowstart").getAsString());
        assertEquals("19:00", stored.getAsJsonObject("weekdays").get("windowend").getAsString());

        tapRow(alertsPage(activity), "A12");
        Backend.screen(activity).getView().findViewById(R.id.notification_delete).performClick();
        Backend.await(() -> !(Backend.screen(activity) instanceof NotificationEditFragment));
        // The server must hold no alerts for the device any more, and after that the row must also
        // leave the list.
        assertEquals(0, call("GET", "devices/" + did + "/notifications", null).getAsJsonArray().size());
        Backend.await(() -> find(alertsPage(activity), "A12") == null);
    }

    @Test
    public void aRoadPickedInTheRoadSearchComesBackIntoANewAlertThatIsSaved() throws IOException {
        final MainActivity activity = openAlerts();
        // The page offers a new road alert under the road-type title even when the device has no
        // stored alerts.
        final String newAlert = activity.getString(R.string.notification_type_road_title);
        Backend.await(() -> find(alertsPage(activity), newAlert) != null);

        tapRow(alertsPage(activity), newAlert);
        View edit = Backend.screen(activity).getView();
        // a new alert without a road can be neither saved nor deleted
        assertEquals(View.GONE, edit.findViewById(R.id.notification_save).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.notification_delete).getVisibility());
        // Tapping the road name opens the road search screen.
        edit.findViewById(R.id.notification_road_name).performClick();
        Backend.await(() -> Backend.screen(activity) instanceof RoadSearchFragment);
        View search = Backend.screen(activity).getView();
        ((EditText) search.findViewById(R.id.entry)).setText("N20");
        Backend.await(() -> true);
        // The query "N20" is expected to list "N201"; the row with exactly that text is tapped.
        tapRow((RecyclerView) search.findViewById(R.id.road_search_list), "N201");
        Backend.await(() -> Backend.screen(activity) instanceof NotificationEditFragment);
        // edit was taken before the search opened, so this check expects the edit screen to come
        // back with that same view, now showing the picked road.
        assertEquals("N201", ((TextView) edit.findViewById(R.id.notification_road_name_value)).getText().toString());

        edit.findViewById(R.id.notification_save).performClick();
        Backend.await(() -> find(alertsPage(activity), "N201") != null);
        // The app registered this device itself, so its did is looked up on the test server by the
        // push token.
        String did = Backend.server().getDevice(token()).get("did").getAsString();
        JsonObject stored = call("GET", "devices/" + did + "/notifications", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("road", stored.get("type").getAsString());
        assertEquals("N201", stored.get("road_name").getAsString());
    }

    @Test
    public void savingAnAlertThatWasDeletedMeanwhileFailsWithAToast() throws IOException {
        String did = storeAlert("A12");
        final MainActivity activity = openAlerts();
        Backend.await(() -> find(alertsPage(activity), "A12") != null);

        tapRow(alertsPage(activity), "A12");
        // The nid of the device's only alert, taken while its edit screen is open.
        String nid = call("GET", "devices/" + did + "/notifications", null).getAsJsonArray().get(0).getAsJsonObject().get("nid").getAsString();
        // Deleted on the server behind the app's back, so the save below refers to an alert that
        // no longer exists.
        call("DELETE", "devices/" + did + "/notifications/" + nid, null);
        Backend.screen(activity).getView().findViewById(R.id.notification_save).performClick();
        Backend.await(() -> !(Backend.screen(activity) instanceof NotificationEditFragment));
        // The failed save still closes the edit screen and shows the save-failure toast.
        assertEquals(activity.getString(R.string.notification_toast_save_fail), ShadowToast.getTextOfLatestToast());
    }
}
