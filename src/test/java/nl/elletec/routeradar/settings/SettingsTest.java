/*
 * Tests the settings page and the screens it opens, as a new signed-up user would use them.
 * Helpers open a row and wait for the next screen, read a row's toggle or summary, pick an option
 * by label and find the framework dialog on top. Each test then checks what the app reads back:
 * preference sets, stream type, sound URI, tracker hits, map theme while navigating, offline mode
 * gated on pro, the observation list and outgoing intents. forgetProAndNavigation clears the
 * statics that the pro and theme tests change.
 */
package nl.elletec.routeradar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.map.RouteradarBaseMapView;
import nl.elletec.routeradar.__legacy__.net.drive.DriveContext;
import nl.elletec.routeradar.__legacy__.net.locations.LocationImpl;
import nl.elletec.routeradar.__legacy__.net.observations.Observation;
import nl.elletec.routeradar.__legacy__.net.observations.ObservationCollectionImpl;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.ui.dialog.PromoDialogFragment;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.config.Config;
import nl.elletec.routeradar.ui.OptionPickerFragment;

/**
 * The settings page of the main screen and the screens it opens, used as a signed-in user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Pro and the navigation live in statics of the application, which outlive the test: the
     * purchase read is undone and the navigation stopped.
     */
    @After
    public void forgetProAndNavigation() {
        RouteradarApplication.setFeatureOne(false);
        MainApplication.getNavigationSession().stopNavigation();
        // The theme test sets a route end; clearing it keeps that route out of later tests.
        MainApplication.getRouteContent().setEnd(null);
    }

    /** Starts the app for a new user and shows the settings page. */
    private static MainActivity settingsPage() {
        // Signs up before launching, so the app starts signed in.
        Backend.signUp();
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        ((BottomNavigationView) Backend.screen(activity).getView().findViewById(R.id.main_navigation))
                .setSelectedItemId(R.id.navigation_settings);
        return activity;
    }

    private static View find(MainActivity activity, int id) {
        // Looks in the view of the screen on top only, so the id must belong to that screen.
        return Backend.screen(activity).getView().findViewById(id);
    }

    /** Clicks a row of the screen on top and waits for the screen it opens. */
    private static Fragment open(final MainActivity activity, int rowId) {
        // The screen on top before the click; the wait below ends only once a different screen has
        // replaced it.
        final Fragment current = Backend.screen(activity);
        find(activity, rowId).performClick();
        Backend.await(() -> Backend.screen(activity) != current);
        return Backend.screen(activity);
    }

    private static CompoundButton toggle(MainActivity activity, int rowId) {
        // Every preference row holds its switch or check box under the shared preference_toggle
        // id.
        return (CompoundButton) find(activity, rowId).findViewById(R.id.preference_toggle);
    }

    private static String summary(MainActivity activity, int rowId) {
        return ((TextView) find(activity, rowId).findViewById(R.id.preference_summary)).getText().toString();
    }

    /** Checks the option with this label on the option picker on top. */
    private static void pick(MainActivity activity, String label) {
        RadioGroup options = (RadioGroup) find(activity, R.id.preference_list_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            RadioButton option = (RadioButton) options.getChildAt(i);
            // contentEquals compares the label with the button's CharSequence text; an unknown
            // label ends in the AssertionError below.
            if (label.contentEquals(option.getText())) {
                option.performClick();
                return;
            }
        }
        throw new AssertionError("No option " + label);
    }

    /** The dialog MainActivity shows, or null. */
    private static DialogFragment dialog(MainActivity activity) {
        // Looks at framework fragments, not the support fragments that Backend.screen returns, and
        // gives the first DialogFragment found.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void preferenceSwitchesAndCheckBoxesAreWhatTheAppReads() {
        MainActivity activity = settingsPage();
        assertTrue(open(activity, R.id.settings_preferences) instanceof PreferencesFragment);

        CompoundButton voice = toggle(activity, R.id.nl_elletec_routeradar_settings_navigation_voice);
        // Voice starts on; clicking the row flips both the switch and the flag the app reads.
        assertTrue(voice.isChecked());
        find(activity, R.id.nl_elletec_routeradar_settings_navigation_voice).performClick();
        assertFalse(voice.isChecked());
        assertFalse(RouteradarApplication.isAudioEnabled());

        // Fixed speed-control reports start off; here the toggle itself is clicked rather than the
        // row.
        assertFalse(toggle(activity, R.id.nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed).isChecked());
        toggle(activity, R.id.nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed).performClick();
        // This one row covers both the Country and the Region report types, which are then both
        // absent from the set.
        find(activity, R.id.nl_elletec_routeradar_settings_drive_report_country_and_region).performClick();
        Report.ReportTypeSet reports = MainApplication.getInstance().getReportSet();
        assertTrue(reports.contains(Report.ReportType.RoadSpeedcontrolFixed));
        assertFalse(reports.contains(Report.ReportType.Country));
        assertFalse(reports.contains(Report.ReportType.Region));

        // opened again, the rows show what was stored
        activity.onBackPressed();
        open(activity, R.id.settings_preferences);
        assertFalse(toggle(activity, R.id.nl_elletec_routeradar_settings_navigation_voice).isChecked());
        assertTrue(toggle(activity, R.id.nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed).isChecked());
    }

    @Test
    public void alertSoundScreenSetsVibrationsAndOpensTheSystemSoundSettings() {
        MainActivity activity = settingsPage();
        open(activity, R.id.settings_preferences);
        // The alert sound screen is reached through the preferences screen.
        assertTrue(open(activity, R.id.settings_preferences_notifications) instanceof NotificationPreferencesFragment);

        // Turns off vibration for fixed speed controls only; mobile ones keep it.
        find(activity, R.id.nl_elletec_routeradar_settings_drive_notification_speedcontrol_vibration_fixed).performClick();
        Report.ReportTypeSet vibrations = MainApplication.getInstance().getVibrationReports();
        assertFalse(vibrations.contains(Report.ReportType.RoadSpeedcontrolFixed));
        assertTrue(vibrations.contains(Report.ReportType.RoadSpeedcontrolMobile));

        find(activity, R.id.settings_preferences_notifications_system_sound_settings).performClick();
        // The system sound settings row starts an activity with the platform's sound settings
        // action.
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pickingAListValueChangesTheSummaryAndTheSetting() {
        MainActivity activity = settingsPage();
        open(activity, R.id.settings_preferences);
        open(activity, R.id.settings_preferences_notifications);
        // Stream type shows "Alarm" before anything is picked.
        assertEquals("Alarm", summary(activity, R.id.nl_elletec_routeradar_settings_drive_notifications_stream_type));

        assertTrue(open(activity, R.id.nl_elletec_routeradar_settings_drive_notifications_stream_type) instanceof OptionPickerFragment);
        pick(activity, "Media");
        // "Media" maps to the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, RouteradarApplication.getStreamType());

        activity.onBackPressed();
        Backend.await(() -> Backend.screen(activity) instanceof NotificationPreferencesFragment);
        // After going back, the summary shows the picked label.
        assertEquals("Media", summary(activity, R.id.nl_elletec_routeradar_settings_drive_notifications_stream_type));

        // a sound list: no sound is silent
        open(activity, R.id.nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_mobile);
        pick(activity, "Geen geluid");
        // Picking no sound leaves no sound URI and removes the type from the sound report set.
        assertNull(MainApplication.getInstance().getSoundUri(Report.ReportType.RoadSpeedcontrolMobile));
        assertFalse(MainApplication.getInstance().getSoundReports().contains(Report.ReportType.RoadSpeedcontrolMobile));
    }

    @Test
    public void eachScreenOpenedIsSentAsAScreenView() {
        MainActivity activity = settingsPage();
        open(activity, R.id.settings_preferences);
        open(activity, R.id.nl_elletec_routeradar_settings_generic_theme);
        activity.onBackPressed();
        Backend.await(() -> Backend.screen(activity) instanceof PreferencesFragment);
        open(activity, R.id.settings_preferences_notifications);
        // Joins every message logged under the "Tracker" tag, so a failed check prints all of the
        // hits.
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append('\n');
        }
        // Each screen opened must appear as a cd value in some hit: the preferences index, the
        // theme page and the alert sound page.
        assertTrue(hits.toString(), hits.indexOf("&cd=instellingen.voorkeuren.index") >= 0);
        assertTrue(hits.toString(), hits.indexOf("&cd=instellingen.voorkeuren.nachtmodes.article") >= 0);
        assertTrue(hits.toString(), hits.indexOf("&cd=instellingen.voorkeuren.flitsmeldingen") >= 0);
    }

    @Test
    public void theThemeSettingIsTheMapStyleWhileNavigating() {
        MainActivity activity = settingsPage();
        // the theme that "auto" does not give now, so that only the setting can give it
        Config config = RouteradarApi.getInstance().config;
        // If the next sunset comes before the next sunrise, it is day now: e.g. at noon, sunset at
        // 21:00 precedes tomorrow's sunrise, so "Nacht"/"night" is picked.
        boolean dayNow = config.nextSunset().before(config.nextSunrise());
        String label = dayNow ? "Nacht" : "Dag";
        final String theme = dayNow ? "night" : "day";
        open(activity, R.id.settings_preferences);
        // The theme starts as "Automatisch".
        assertEquals("Automatisch", summary(activity, R.id.nl_elletec_routeradar_settings_generic_theme));
        open(activity, R.id.nl_elletec_routeradar_settings_generic_theme);
        pick(activity, label);
        activity.onBackPressed();
        Backend.await(() -> Backend.screen(activity) instanceof PreferencesFragment);
        assertEquals(label, summary(activity, R.id.nl_elletec_routeradar_settings_generic_theme));

        // the map of the next start reads it; it is day until navigation starts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A second launch, whose map reads the stored theme.
        final MainActivity next = Backend.launch(Intent.ACTION_MAIN);
        final RouteradarBaseMapView map = (RouteradarBaseMapView) find(next, R.id.map_view);
        LocationManager locations = (LocationManager) next.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.09);
        here.setLongitude(5.12);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        // A simulated GPS fix gives the route a start point; the end is set directly on the route
        // content.
        shadowOf(locations).simulateLocation(here);
        nl.elletec.routeradar.__legacy__.net.locations.Location destination = LocationImpl.newEmptyLocation();
        destination.setName("Amsterdam");
        destination.setGeoPoint(new GeoPoint(52.37, 4.89));
        MainApplication.getRouteContent().setEnd(destination);

        final View action = find(next, R.id.navigate_route_action_button);
        Backend.await(() -> action.isEnabled() && action.getVisibility() == View.VISIBLE);
        // The first click computes routes; once the button is enabled again, the second click
        // starts navigation.
        action.performClick();
        Backend.await(() -> MainApplication.getRouteContent().hasRoutes());
        Backend.await(() -> action.isEnabled() && action.getVisibility() == View.VISIBLE);
        action.performClick();
        // the map shows navigation: the action is gone
        Backend.await(() -> MainApplication.getNavigationSession().isNavigating() && action.getVisibility() == View.GONE);
        // While navigating, the map uses the theme that was picked, not the one "auto" would give
        // now.
        assertEquals(theme, map.getCurrentThemeSetting());
    }

    @Test
    public void offlineModeIsForProUsersOnly() {
        MainActivity activity = settingsPage();
        // The leave row reads "Uitloggen" for a signed-in user.
        assertEquals("Uitloggen", ((TextView) find(activity, R.id.settings_leave_caption)).getText().toString());

        CompoundButton offline = (CompoundButton) find(activity, R.id.settings_offline_switch);
        find(activity, R.id.settings_offline).performClick();
        // Without pro, the offline row shows the promo dialog and offline mode stays off.
        Backend.await(() -> dialog(activity) instanceof PromoDialogFragment);
        assertFalse(offline.isChecked());
        assertFalse(MainApplication.isOfflineMode());
        dialog(activity).dismiss();

        String email = MainApplication.getAccountManager().getUser().getEmail();
        // A pro purchase is added on the server and the account data fetched again, until the app
        // sees pro.
        Backend.server().addPurchase(email, "nl.elletec.routeradar.pro");
        MainApplication.getAccountManager().fetchAccountData();
        Backend.await(() -> MainApplication.isRouteradarPro());
        find(activity, R.id.settings_offline).performClick();
        // With pro, the same click turns offline mode on.
        assertTrue(offline.isChecked());
        assertTrue(MainApplication.isOfflineMode());

        // My Routeradar needs the server
        find(activity, R.id.settings_my_routeradar).performClick();
        // A dialog other than the promo one must come up, with the offline-requires-online heading
        // in its arguments.
        Backend.await(() -> dialog(activity) != null && !(dialog(activity) instanceof PromoDialogFragment));
        assertEquals(activity.getString(R.string.offline_requires_online_alert_title),
                dialog(activity).getArguments().getString("headingText"));
    }

    @Test
    public void myRouteradarListsTheObservationsOnTheServer() {
        MainActivity activity = settingsPage();
        // made elsewhere, so only the server knows it
        Location location = new Location("gps");
        location.setLatitude(52.09);
        location.setLongitude(5.12);
        location.setTime(System.currentTimeMillis());
        final Observation observation = new Observation(Observation.OBSERVATION_TYPE_JAM,
                Observation.OBSERVATION_TRAFFIC_JAM_SLOW, null, null, false);
        observation.setContext(DriveContext.newInstance(location, 80));
        new ObservationCollectionImpl().add(0, observation);
        observation.save();
        // Waits until the server has assigned the observation an id, i.e. it has been uploaded.
        Backend.await(() -> observation.getServerId() != null);

        assertTrue(open(activity, R.id.settings_my_routeradar) instanceof MyRouteradarFragment);
        final RecyclerView list = (RecyclerView) find(activity, R.id.observation_list);
        // The list's single item is the observation from the server.
        Backend.await(() -> list.getAdapter().getItemCount() == 1);
        // Measure and layout at a fixed 480 by 800 so that the RecyclerView creates its child
        // views; without them getChildAt(0) has no row to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(activity.getString(R.string.title_observation_jam),
                ((TextView) list.getChildAt(0).findViewById(R.id.observation_title)).getText().toString());
    }

    @Test
    public void feedbackMailsTheSupportAddress() {
        MainActivity activity = settingsPage();
        assertTrue(open(activity, R.id.settings_about_routeradar) instanceof AboutFragment);
        find(activity, R.id.settings_about_feedback).performClick();

        // The feedback row starts a chooser that wraps a mailto SENDTO intent with the support
        // address and subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.about_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theFlitsserviceWebsiteOpensInTheBrowser() {
        MainActivity activity = settingsPage();
        // Posting this event on the bus opens the site with a VIEW intent whose data is its URL.
        EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SHOW_FLITSSERVICE_WEBSITE));
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.flitsservice.nl", intent.getDataString());
    }
}
