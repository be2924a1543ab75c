/*
 * Checks the static settings getters of MainApplication and the legacy RouteradarApplication:
 * first their values with nothing stored, then after keys are written into the default shared
 * preferences and offline mode is enabled. Both tests read the preferences of
 * MainApplication.context, so what is stored there decides every value asserted.
 */
package nl.elletec.routeradar.application.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.reports.Report;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainApplicationTest {

    private static SharedPreferences preferences() {
        // The default preference file, the one the settings keys in the second test are written
        // to.
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.context);
    }

    @Test
    public void settingsHaveTheirDefaults() {
        MainApplication application = MainApplication.getInstance();
        assertTrue(MainApplication.isKeepScreenOnEnabled());
        assertTrue(RouteradarApplication.isAudioEnabled());
        assertFalse(MainApplication.isOfflineMode());
        assertEquals(AudioManager.STREAM_ALARM, RouteradarApplication.getStreamType());
        // The default push sound is a raw resource of the app's own package.
        assertEquals(Uri.parse("android.resource://nl.elletec.routeradar/raw/beep4"), RouteradarApplication.getPushSoundUri());

        Report.ReportTypeSet reports = application.getReportSet();
        assertTrue(reports.contains(Report.ReportType.RoadJam));
        assertTrue(reports.contains(Report.ReportType.Region));
        assertFalse(reports.contains(Report.ReportType.RoadSpeedcontrolFixed));
        // By default three report types sound and three vibrate.
        assertEquals(3, application.getSoundReports().size());
        assertEquals(3, application.getVibrationReports().size());
    }

    @Test
    public void settingsGiveWhatWasStored() {
        MainApplication application = MainApplication.getInstance();
        // commit writes at once, so the getters that follow see the new values.
        preferences().edit()
                .putBoolean("nl_elletec_routeradar_settings_drive_prevent_autolock", false)
                .putString("nl_elletec_routeradar_settings_drive_notifications_stream_type", "music")
                .putBoolean("nl_elletec_routeradar_settings_drive_report_road_jam", false)
                .putBoolean("nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed", true)
                .putString("nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_mobile", "none")
                .putBoolean("nl_elletec_routeradar_settings_drive_notification_vibration_average_speedcontrol", false)
                .commit();
        // Set after the preferences, so the offline getters below read this rather than a stored
        // key.
        MainApplication.setOfflineEnabled(true);

        assertFalse(MainApplication.isKeepScreenOnEnabled());
        // The stored string music gives STREAM_MUSIC.
        assertEquals(AudioManager.STREAM_MUSIC, RouteradarApplication.getStreamType());
        Report.ReportTypeSet reports = application.getReportSet();
        assertFalse(reports.contains(Report.ReportType.RoadJam));
        assertTrue(reports.contains(Report.ReportType.RoadSpeedcontrolFixed));
        // A sound of none gives no sound uri and drops that type from the sound reports.
        assertNull(application.getSoundUri(Report.ReportType.RoadSpeedcontrolMobile));
        assertFalse(application.getSoundReports().contains(Report.ReportType.RoadSpeedcontrolMobile));
        assertFalse(application.getVibrationReports().contains(Report.ReportType.RoadAverageSpeedcontrol));
        assertTrue(MainApplication.isOfflineMode());
        assertTrue(MainApplication.isOfflineEnabled());
        assertTrue(RouteradarApplication.isNavigationActive());
    }
}
