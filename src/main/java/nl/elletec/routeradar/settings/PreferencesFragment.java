/*
 * Builds the general preferences screen. It binds one theme list, two switches (auto-lock and
 * voice navigation), nine report checkboxes and one push-sound list to views in the inflated
 * layout, and styles the section headers. All items are created in onCreateView and held in
 * fields. Only the two list items are tied to the lifecycle: they start listening in onResume and
 * stop in onPause. One row posts an AppEvent so that another part of the app can show the
 * notification settings, and trackScreen reports the page name to AnalyticsManager.
 */
package nl.elletec.routeradar.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.controls.views.CheckBoxPreferenceItem;
import nl.elletec.routeradar.controls.views.ListPreferenceItem;
import nl.elletec.routeradar.controls.views.SwitchPreferenceItem;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.ui.AnalyticsScreen;

public class PreferencesFragment extends Fragment implements AnalyticsScreen
{
    /**
     * Takes no arguments and attaches no Bundle.
     */
    public static PreferencesFragment newInstance()
    {
        return new PreferencesFragment();
    }

    /**
     * Only themePreference and pushSoundPreference are started and stopped in onResume and
     * onPause. The switch and checkbox fields are assigned in onCreateView but not read again
     * anywhere shown.
     */
    private ListPreferenceItem themePreference;
    private ListPreferenceItem pushSoundPreference;
    private SwitchPreferenceItem preventAutoLockToggle;
    private SwitchPreferenceItem voiceNavigationToggle;
    private CheckBoxPreferenceItem roadJamToggle;
    private CheckBoxPreferenceItem mobileSpeedControlToggle;
    private CheckBoxPreferenceItem roadConstructionToggle;
    private CheckBoxPreferenceItem roadblockToggle;
    private CheckBoxPreferenceItem incidentToggle;
    private CheckBoxPreferenceItem averageSpeedControlToggle;
    private CheckBoxPreferenceItem dangerToggle;
    private CheckBoxPreferenceItem countryAndRegionToggle;
    private CheckBoxPreferenceItem fixedSpeedControlToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.app_v4_fragment_settings_preferences, container, false);

        // Both typefaces are loaded through the application context. Semibold is applied to the
        // title and section headers, and regular is applied to the notification-sounds row.
        Typeface graphiktt_semibold = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");
        Typeface graphiktt_regular = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        // TITLE
        TextView title = root.findViewById(R.id.title);
        title.setTypeface(graphiktt_semibold);

        // BACK
        AppCompatImageButton backButton = root.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Goes through the host activity's back handling, the same as the system back key.
                getActivity().onBackPressed();
            }
        });

        // APP RELATED
        TextView appSection = root.findViewById(R.id.nl_elletec_routeradar_settings_generic);
        appSection.setTypeface(graphiktt_semibold);

        // This list passes eight arguments, with "auto" as its default string and a null eighth
        // argument, and has no trailing boolean, unlike pushSoundPreference.
        themePreference = new ListPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_generic_theme),
                "nl_elletec_routeradar_settings_generic_theme",
                R.string.nl_elletec_routeradar_settings_generic_theme,
                R.array.nl_elletec_routeradar_settings_theme_entries,
                R.array.nl_elletec_routeradar_settings_theme_values,
                "auto",
                "instellingen.voorkeuren.nachtmodes",
                null);

        // DRIVE RELATED
        preventAutoLockToggle = new SwitchPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_prevent_autolock),
                "nl_elletec_routeradar_settings_drive_prevent_autolock",
                R.string.nl_elletec_routeradar_settings_drive_prevent_autolock,
                true);

        // Every report checkbox takes its view, key string, title and a boolean. The boolean is
        // true for all except the average and fixed speed control rows, which pass false, so
        // changing those two values affects only those rows.
        TextView driveReportsSection = root.findViewById(R.id.nl_elletec_routeradar_settings_drive_reports);
        driveReportsSection.setTypeface(graphiktt_semibold);
        roadJamToggle               = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_jam),               "nl_elletec_routeradar_settings_drive_report_road_jam",                 R.string.nl_elletec_routeradar_settings_drive_report_road_jam,                true);
        mobileSpeedControlToggle    = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_speedcontrol_mobile), "nl_elletec_routeradar_settings_drive_report_road_speedcontrol_mobile", R.string.nl_elletec_routeradar_settings_drive_report_road_speedcontrol_mobile, true);
        roadConstructionToggle      = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_construction),      "nl_elletec_routeradar_settings_drive_report_road_construction",        R.string.nl_elletec_routeradar_settings_drive_report_road_construction,       true);
        roadblockToggle             = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_roadblock),            "nl_elletec_routeradar_settings_drive_report_road_roadblock",           R.string.nl_elletec_routeradar_settings_drive_report_road_roadblock,          true);
        incidentToggle              = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_incident),             "nl_elletec_routeradar_settings_drive_report_road_incident",            R.string.nl_elletec_routeradar_settings_drive_report_road_incident,           true);
        averageSpeedControlToggle   = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_average_speedcontrol), "nl_elletec_routeradar_settings_drive_report_road_average_speedcontrol", R.string.nl_elletec_routeradar_settings_drive_report_road_average_speedcontrol, false);
        dangerToggle                = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_danger),               "nl_elletec_routeradar_settings_drive_report_road_danger",              R.string.nl_elletec_routeradar_settings_drive_report_road_danger,             true);
        countryAndRegionToggle      = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_country_and_region),      "nl_elletec_routeradar_settings_drive_report_country_and_region",       R.string.nl_elletec_routeradar_settings_drive_report_country_and_region,      true);
        fixedSpeedControlToggle     = new CheckBoxPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed),   "nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed",    R.string.nl_elletec_routeradar_settings_drive_report_road_speedcontrol_fixed,   false);

        TextView driveNotificationsSection = root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications);
        driveNotificationsSection.setTypeface(graphiktt_semibold);

        // Created after the notification header, but it is bound to its own view by id, so its
        // place on screen comes from the layout and not from the order of these calls.
        voiceNavigationToggle = new SwitchPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_navigation_voice),
                "nl_elletec_routeradar_settings_navigation_voice",
                R.string.nl_elletec_routeradar_settings_navigation_voice,
                true);

        // NOTIFICATIONS
        TextView notificationsSection = root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_sounds);
        // Styled with the regular face, unlike the semibold section headers, because this row is
        // the tappable entry below.
        notificationsSection.setTypeface(graphiktt_regular);

        View notifications = root.findViewById(R.id.settings_preferences_notifications);
        notifications.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Posts PUSH_SETTINGS_PREFERENCES_NOTIFICATIONS_FRAGMENT instead of changing
                // fragments directly, so what opens next is up to whatever handles the event on
                // the bus.
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_SETTINGS_PREFERENCES_NOTIFICATIONS_FRAGMENT));
            }
        });

        // Reuses the drive-notification sound entries and values arrays, the "beep4" default and
        // the trailing true from the sound lists in NotificationPreferencesFragment. Any change to
        // those arrays therefore changes this list as well.
        pushSoundPreference = new ListPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_push_notifications_sound),
                "nl_elletec_routeradar_settings_push_notifications_sound",
                R.string.nl_elletec_routeradar_settings_push_notifications,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_entries,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_values,
                "beep4",
                "instellingen.voorkeuren.notificaties",
                null,
                true);

        return root;
    }

    @Override
    public void onResume()
    {
        // super.onResume runs before the lists start listening. Both fields come from
        // onCreateView, so this relies on the view having been created first.
        super.onResume();

        themePreference.startListening();
        pushSoundPreference.startListening();
    }

    @Override
    public void onPause()
    {
        // Stops both lists before super.onPause, mirroring onResume, so every start there has a
        // matching stop.
        themePreference.stopListening();
        pushSoundPreference.stopListening();

        super.onPause();
    }

    @Override
    public void trackScreen()
    {
        // Sends the page index for the general preferences screen. It is called through the
        // AnalyticsScreen interface and not from any lifecycle method here.
        AnalyticsManager.getInstance().trackScreen(PageView.createIndex("instellingen.voorkeuren"));
    }
}
