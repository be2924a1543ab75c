package nl.elletec.routeradar.__legacy__.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import nl.elletec.routeradar.__legacy__.navigation.RouteListenerDispatcher;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.net.users.User;
import nl.elletec.routeradar.net.auth.AccountManager;

/**
 * The application object: holds the shared context, location feed, battery state, account
 * manager and route listener dispatcher, and reads the settings that the preference screens
 * write to the default preferences.
 */
public class RouteradarApplication extends Application {

	/**
	 * Set in onCreate. The static preference getters below read through it, so they need it set
	 * first.
	 */
	public static Context context;
	public static RouteradarApplication instance;
	public static LocationTracker sessionState;
	public static BatteryMonitor batteryMonitor;

	private static AccountManager networkStore;
	private static RouteListenerDispatcher routeListenerDispatcher;
	// Pro purchases as recorded by the server and as found in the store
	private static boolean featureOne;
	private static boolean featureGroup;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		sessionState = new LocationTracker();
		batteryMonitor = new BatteryMonitor();
		// The account manager reports its user to the application while it is created, so it
		// comes last.
		networkStore = new AccountManager();
	}

	public static RouteradarApplication getInstance() {
		return instance;
	}

	public static AccountManager getNetworkStore() {
		return networkStore;
	}

	/**
	 * Created on first use, since it takes the routing engine's single route listener slot.
	 */
	public static RouteListenerDispatcher getRouteListenerDispatcher() {
		if (routeListenerDispatcher == null) {
			routeListenerDispatcher = new RouteListenerDispatcher();
		}
		return routeListenerDispatcher;
	}

	/**
	 * The current user's profile; saving it sends only changes not yet saved.
	 */
	public static User getCurrentUser() {
		// Needs onCreate to have made the account manager.
		return networkStore.getUser();
	}

	protected static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The offline mode of the settings screen: no network fetches, offline maps and search.
	 */
	public static boolean isNavigationActive() {
		// Unset means false. The key must stay the one the settings screen writes.
		return getPreferences().getBoolean("bd48c1358d268149ef002edce2a5702b", false);
	}

	/**
	 * Clears the settings, so that those of one account do not carry over to the next.
	 */
	public static void clearPreferences() {
		// apply clears the values in memory at once and writes them to disk later.
		getPreferences().edit().clear().apply();
	}

	public static boolean isAnyFeatureEnabled() {
		// Both flags start false and change only through the setters below.
		return featureOne || featureGroup;
	}

	public static void setFeatureOne(boolean enabled) {
		featureOne = enabled;
	}

	public static void setFeatureGroup(boolean enabled) {
		featureGroup = enabled;
	}

	public static boolean isAdFree() {
		// Depends on the account manager alone, not on the two flags above.
		return networkStore.isPremiumUnlocked();
	}

	/**
	 * True while no user is logged in, so leaving means registering.
	 */
	public boolean isLoggedOut() {
		return networkStore.isLoggedOut();
	}

	/**
	 * True while a user is logged in, so leaving means logging out.
	 */
	public boolean isLoggedIn() {
		return networkStore.isLoggedIn();
	}

	// route settings, for which no screen exists

	public static String getRouteMode() {
		return "fastest";
	}

	public static boolean isIncludeHighways() {
		return true;
	}

	public static boolean isIncludeTollRoads() {
		return true;
	}

	public static boolean isIncludeFerries() {
		return true;
	}

	public static boolean isAudioEnabled() {
		return getPreferences().getBoolean("nl_elletec_routeradar_settings_navigation_voice", true);
	}

	/**
	 * Report types shown on the map, one checkbox each; country and region share one.
	 */
	public Report.ReportTypeSet getReportSet() {
		SharedPreferences preferences = getPreferences();
		Report.ReportTypeSet reportSet = new Report.ReportTypeSet();
		// An unset key counts as on, except average and fixed speed control, which count as off.
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_jam", true)) {
			reportSet.add(Report.ReportType.RoadJam);
		}
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_speedcontrol_mobile", true)) {
			reportSet.add(Report.ReportType.RoadSpeedcontrolMobile);
		}
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_construction", true)) {
			reportSet.add(Report.ReportType.RoadConstruction);
		}
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_roadblock", true)) {
			reportSet.add(Report.ReportType.RoadRoadBlock);
		}
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_incident", true)) {
			reportSet.add(Report.ReportType.RoadIncident);
		}
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_average_speedcontrol", false)) {
			reportSet.add(Report.ReportType.RoadAverageSpeedcontrol);
		}
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_danger", true)) {
			reportSet.add(Report.ReportType.RoadDanger);
		}
		// One checkbox adds both types.
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_country_and_region", true)) {
			reportSet.add(Report.ReportType.Country);
			reportSet.add(Report.ReportType.Region);
		}
		if (preferences.getBoolean("nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed", false)) {
			reportSet.add(Report.ReportType.RoadSpeedcontrolFixed);
		}
		return reportSet;
	}

	// sounds and vibrations of the drive alerts, for the three speed control types

	private static final Report.ReportType[] alertTypes = {
			Report.ReportType.RoadSpeedcontrolMobile,
			Report.ReportType.RoadSpeedcontrolFixed,
			Report.ReportType.RoadAverageSpeedcontrol };

	/**
	 * Entry i here and in vibrationKeys belongs to alertTypes[i], so the three arrays must keep
	 * the same order and length.
	 */
	private static final String[] soundKeys = {
			"nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_mobile",
			"nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_fixed",
			"nl_elletec_routeradar_settings_drive_notifications_sound_average_speedcontrol" };

	private static final String[] vibrationKeys = {
			"nl_elletec_routeradar_settings_drive_notification_speedcontrol_vibration_mobile",
			"nl_elletec_routeradar_settings_drive_notification_speedcontrol_vibration_fixed",
			"nl_elletec_routeradar_settings_drive_notification_vibration_average_speedcontrol" };

	/**
	 * The sound chosen for a report type, or null when it has none or is silent.
	 */
	public Uri getSoundUri(Report.ReportType reportType) {
		for (int i = 0; i < alertTypes.length; i++) {
			if (alertTypes[i] == reportType) {
				// An unset key plays the raw resource beep4.
				return getSoundUriFor(getPreferences().getString(soundKeys[i], "beep4"));
			}
		}
		// Report types that are not speed controls have no alert sound.
		return null;
	}

	public Report.ReportTypeSet getSoundReports() {
		Report.ReportTypeSet soundReports = new Report.ReportTypeSet();
		for (Report.ReportType reportType : alertTypes) {
			// A type counts when its sound is anything but "none".
			if (getSoundUri(reportType) != null) {
				soundReports.add(reportType);
			}
		}
		return soundReports;
	}

	public Report.ReportTypeSet getVibrationReports() {
		Report.ReportTypeSet vibrationReports = new Report.ReportTypeSet();
		for (int i = 0; i < alertTypes.length; i++) {
			// Unset means the alert vibrates.
			if (getPreferences().getBoolean(vibrationKeys[i], true)) {
				vibrationReports.add(alertTypes[i]);
			}
		}
		return vibrationReports;
	}

	public static Uri getPushSoundUri() {
		return getSoundUriFor(getPreferences().getString("nl_elletec_routeradar_settings_push_notifications_sound", "beep4"));
	}

	/**
	 * Maps a value of the sound list to a sound: "none" is silent, "default" the default
	 * notification sound, any other value the raw resource of that name.
	 */
	public static Uri getSoundUriFor(String value) {
		if (value == null || "none".equals(value)) {
			return null;
		} else if ("default".equals(value)) {
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		}
		return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + value);
	}

	/**
	 * The audio stream of the alert sounds, from a value of the stream type list.
	 */
	public static int getStreamType() {
		// Unset and unknown values both give the alarm stream.
		switch (getPreferences().getString("nl_elletec_routeradar_settings_drive_notifications_stream_type", "alarm")) {
			case "music":
				return AudioManager.STREAM_MUSIC;
			case "notification":
				return AudioManager.STREAM_NOTIFICATION;
			default:
				return AudioManager.STREAM_ALARM;
		}
	}

	/**
	 * Reads the battery charge from the last battery broadcast.
	 */
	public static class BatteryMonitor {

		/**
		 * @return The charge in percent, or -1 when unknown
		 */
		public int getBatteryLevel() {
			// With a null receiver, this returns the last sticky battery broadcast without
			// registering anything.
			Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery == null) {
				return -1;
			}
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// For example, level 45 of scale 50 gives 90. A negative level or a zero scale gives
			// -1 instead of a division by zero.
			return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
		}
	}
}
