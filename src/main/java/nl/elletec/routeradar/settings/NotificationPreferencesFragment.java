/*
 * Builds the screen of notification settings for three kinds of speed control (mobile, fixed and
 * average). For each kind it binds a sound list and a vibration switch to views in the inflated
 * layout, and it adds one more list for the audio stream type. Every item is created once in
 * onCreateView and kept in a field. onResume starts listening on the four list items and onPause
 * stops them, so those fields must already be set by onCreateView. The buttons either go back
 * through the host activity or post an AppEvent on the EventBus singleton, and trackScreen reports
 * this screen's page name to AnalyticsManager.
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
import nl.elletec.routeradar.controls.views.ListPreferenceItem;
import nl.elletec.routeradar.controls.views.SwitchPreferenceItem;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.ui.AnalyticsScreen;

public class NotificationPreferencesFragment extends Fragment implements AnalyticsScreen
{
    /**
     * The factory takes no arguments and sets no argument Bundle, so every instance starts from
     * the same state and reads all its values through the preference items.
     */
    public static NotificationPreferencesFragment newInstance()
    {
        return new NotificationPreferencesFragment();
    }

    /**
     * Assigned only in onCreateView and read in onResume and onPause, so these must not be used
     * before the view has been created.
     */
    private ListPreferenceItem mobileSpeedControlSoundPreference;
    private ListPreferenceItem fixedSpeedControlSoundPreference;
    private ListPreferenceItem averageSpeedControlSoundPreference;
    private ListPreferenceItem streamTypePreference;

    /**
     * These switch items are kept in fields, but the lifecycle methods below never start or stop
     * them, unlike the list items.
     */
    private SwitchPreferenceItem mobileSpeedControlVibrationToggle;
    private SwitchPreferenceItem fixedSpeedControlVibrationToggle;
    private SwitchPreferenceItem averageSpeedControlVibrationToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.app_v4_fragment_settings_preferences_notifications, container, false);

        // Both typefaces are loaded with the application context rather than the fragment's
        // context. Semibold is used for the title and section headers, and regular is used for the
        // system sound text.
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
                // Uses the host activity's back handling, so this button behaves like the system
                // back key instead of popping the fragment itself.
                getActivity().onBackPressed();
            }
        });

        TextView driveNotificationsSection = root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications);
        driveNotificationsSection.setTypeface(graphiktt_semibold);

        // The three sound lists share the same entries and values arrays, the default "beep4", a
        // null eighth argument and a trailing true. They differ only in view id, key string, title
        // and page-name string, so a change to the shared arrays affects all three, as well as the
        // push sound list in PreferencesFragment.
        mobileSpeedControlSoundPreference = new ListPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_mobile),
                "nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_mobile",
                R.string.nl_elletec_routeradar_settings_drive_notification_speedcontrol_mobile,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_entries,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_values,
                "beep4",
                "instellingen.voorkeuren.flitsmeldingen.flitsergeluid",
                null,
                true);

        fixedSpeedControlSoundPreference = new ListPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_fixed),
                "nl_elletec_routeradar_settings_drive_notifications_sound_speedcontrol_fixed",
                R.string.nl_elletec_routeradar_settings_drive_notification_speedcontrol_fixed,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_entries,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_values,
                "beep4",
                "instellingen.voorkeuren.flitsmeldingen.flitspalengeluid",
                null,
                true);

        averageSpeedControlSoundPreference = new ListPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_sound_average_speedcontrol),
                "nl_elletec_routeradar_settings_drive_notifications_sound_average_speedcontrol",
                R.string.nl_elletec_routeradar_settings_drive_notification_average_speedcontrol,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_entries,
                R.array.nl_elletec_routeradar_settings_drive_notifications_sound_values,
                "beep4",
                "instellingen.voorkeuren.flitsmeldingen.trajectcontrolegeluid",
                null,
                true);

        // NOTIFICATIONS
        TextView notificationsVolumeSection = root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_volume);
        // Section headers use the semibold face, while the explanatory row below uses the regular
        // face.
        notificationsVolumeSection.setTypeface(graphiktt_semibold);

        TextView systemSoundSettings = root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_system_sound_settings);
        systemSoundSettings.setTypeface(graphiktt_regular);

        // STREAM TYPE
        streamTypePreference = new ListPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_stream_type),
                "nl_elletec_routeradar_settings_drive_notifications_stream_type",
                R.string.nl_elletec_routeradar_settings_drive_notifications_stream_type,
                R.array.nl_elletec_routeradar_settings_drive_notifications_stream_type_entries,
                R.array.nl_elletec_routeradar_settings_drive_notifications_stream_type_values,
                "alarm",
                "instellingen.voorkeuren.flitsmeldingen.geluidskanaal",
                null);

        View systemSoundSettingsButton = root.findViewById(R.id.settings_preferences_notifications_system_sound_settings);
        systemSoundSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The fragment only posts a SHOW_SYSTEM_SOUND_SETTINGS event on the bus and does
                // not open anything itself, so it needs no reference to whatever acts on the
                // event.
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SHOW_SYSTEM_SOUND_SETTINGS));
            }
        });

        // VIBRATIONS
        TextView vibrationsSection = root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notifications_vibrations_section);
        vibrationsSection.setTypeface(graphiktt_semibold);
        // Each switch takes its view, key string, title and a boolean, which is true for all
        // three. Each reuses the title resource of the matching sound list, so both rows for one
        // kind of speed control show the same label.
        mobileSpeedControlVibrationToggle   = new SwitchPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notification_speedcontrol_vibration_mobile),   "nl_elletec_routeradar_settings_drive_notification_speedcontrol_vibration_mobile",   R.string.nl_elletec_routeradar_settings_drive_notification_speedcontrol_mobile,   true);
        fixedSpeedControlVibrationToggle    = new SwitchPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notification_speedcontrol_vibration_fixed),    "nl_elletec_routeradar_settings_drive_notification_speedcontrol_vibration_fixed",    R.string.nl_elletec_routeradar_settings_drive_notification_speedcontrol_fixed,    true);
        averageSpeedControlVibrationToggle  = new SwitchPreferenceItem(root.findViewById(R.id.nl_elletec_routeradar_settings_drive_notification_vibration_average_speedcontrol), "nl_elletec_routeradar_settings_drive_notification_vibration_average_speedcontrol", R.string.nl_elletec_routeradar_settings_drive_notification_average_speedcontrol, true);

        return root;
    }

    @Override
    public void onResume()
    {
        // super.onResume runs first, so the items start listening only once the fragment is
        // resumed. If onCreateView had not assigned the fields, these calls would throw a
        // NullPointerException.
        super.onResume();

        mobileSpeedControlSoundPreference.startListening();
        fixedSpeedControlSoundPreference.startListening();
        averageSpeedControlSoundPreference.startListening();
        streamTypePreference.startListening();
    }

    @Override
    public void onPause()
    {
        // The lists stop before super.onPause, in the reverse order of onResume, so every
        // startListening call there is matched here. Only the four list items are included.
        mobileSpeedControlSoundPreference.stopListening();
        fixedSpeedControlSoundPreference.stopListening();
        averageSpeedControlSoundPreference.stopListening();
        streamTypePreference.stopListening();

        super.onPause();
    }

    @Override
    public void trackScreen()
    {
        // Called through the AnalyticsScreen interface and sends a page index built from this
        // screen's fixed page name.
        AnalyticsManager.getInstance().trackScreen(PageView.createIndex("instellingen.voorkeuren.flitsmeldingen"));
    }
}
