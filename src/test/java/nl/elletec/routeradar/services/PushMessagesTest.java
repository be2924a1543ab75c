/*
 * Tests push handling: first, that the app registers its device on the server with its push token
 * for the signed-in user. push() sends a receive broadcast like the push service does, starts the
 * listener service by hand and waits until the service stops itself. The report test then checks
 * that a message with no custom payload shows nothing, and a message with a report shows one
 * notification. Tapping that notification must open MainActivity on the second page of its pager.
 */
package nl.elletec.routeradar.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Test
    public void theAppRegistersItsDeviceWithItsPushTokenForTheUser() throws IOException {
        Backend.signUp();
        Backend.launch(Intent.ACTION_MAIN);
        Backend.startService(RouteradarRegistrationIntentService.class);
        final String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("YOUR_GCM_SENDER_ID", "GCM");
        // The device shows up on the test server only after the registration service has run; the
        // test waits for it by token.
        Backend.await(() -> Backend.server().getDevice(token) != null);
        JsonObject device = Backend.server().getDevice(token);
        assertEquals("android", device.get("os").getAsString());
        // The device's uid must be the server id of the signed-up user.
        assertEquals(MainApplication.getAccountManager().getUser().getServerId(), device.get("uid").getAsString());
    }

    /**
     * Hands a push message with these data to the app as the push service does, and waits until
     * the app has handled it.
     */
    private static void push(String title, String alert, String custom) {
        // The broadcast is addressed to the app's own package and carries the sender id plus the
        // three data extras; custom may be null.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        message.putExtra("from", "YOUR_GCM_SENDER_ID");
        message.putExtra("title", title);
        message.putExtra("alert", alert);
        message.putExtra("custom", custom);
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        Backend.await(() -> true);
        // The listener service is started explicitly, and its stopping itself is taken as the sign
        // that the message has been handled.
        final RouteradarGcmListenerService service = Backend.startService(RouteradarGcmListenerService.class);
        Backend.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPushedReportShowsANotificationThatOpensTheTrafficList() throws Exception {
        Backend.signUp();
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // a message without a report is no report push
        push("Flitser", "Flitser op de A12", null);
        // No notification appears for the message that has no custom payload.
        assertEquals(0, shadowOf(notifications).size());
        // The custom payload holds a report under key "a", with a road area and a speedcontrol
        // type.
        push("Flitser", "Flitser op de A12",
                "{\"a\":{\"report\":{\"rid\":\"r1\",\"area_type\":\"road\",\"type\":\"speedcontrol\"}}}");
        // Exactly one notification, whose title and text come straight from the title and alert
        // extras.
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Flitser", shadowOf(notification).getContentTitle());
        assertEquals("Flitser op de A12", shadowOf(notification).getContentText());

        // Sending the content intent records the activity it starts on the shadow application;
        // MainActivity is then built from that same intent to see which page it opens.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Backend.await(() -> Backend.screen(activity) != null);
        // Page 1 of the main pager is the page the tapped notification must land on.
        assertEquals(1, ((ViewPager) Backend.screen(activity).getView().findViewById(R.id.main_pager)).getCurrentItem());
    }
}
