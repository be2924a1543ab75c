/*
 * Builds the settings page: it inflates the layout, applies two fonts loaded through FontLoader,
 * and wires each row to a click handler. Most rows only post an AppEvent to the EventBus
 * singleton, so navigation and dialogs are left to whatever handles those events. The offline
 * switch is the one piece of state kept here: onCreateView assigns it and attaches its listener,
 * and onResume then sets its checked state from MainApplication. onResume therefore relies on
 * onCreateView having run first. Offline mode can only be turned on for Routeradar Pro users;
 * other users get a promo event instead.
 */
package nl.elletec.routeradar.drive.map;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.ui.dialog.PromoDialogFragment;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.net.analytics.AnalyticsManager;
import nl.elletec.routeradar.net.analytics.PageView;

/**
 * Settings page of the main screen.
 */

public class SettingsFragment extends BaseFragment {

    /**
     * Assigned in onCreateView and read again in onResume and by the row click handler, so it
     * holds the switch of the current view.
     */
    protected SwitchCompat offlineSwitch;

    /**
     * Takes no arguments, so the fragment needs no Bundle to be restored.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; attachToRoot is false because the
        // fragment's host adds the returned view itself.
        View fragmentLayout = inflater.inflate(R.layout.app_v4_fragment_main_page_settings, container, false);

        // Both fonts come from the application context: the semibold face is used for the title,
        // the regular face for every row caption.
        Typeface title = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_semibold.ttf");
        Typeface regular = FontLoader.loadTypeface(getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");

        ((TextView) fragmentLayout.findViewById(R.id.title)).setTypeface(title);

        ((TextView) fragmentLayout.findViewById(R.id.settings_offline_caption)).setTypeface(regular);
        ((TextView) fragmentLayout.findViewById(R.id.settings_preferences_caption)).setTypeface(regular);
        ((TextView) fragmentLayout.findViewById(R.id.settings_download_map_caption)).setTypeface(regular);
        ((TextView) fragmentLayout.findViewById(R.id.settings_routeradar_pro_caption)).setTypeface(regular);
        ((TextView) fragmentLayout.findViewById(R.id.settings_my_routeradar_caption)).setTypeface(regular);
        ((TextView) fragmentLayout.findViewById(R.id.settings_about_routeradar_caption)).setTypeface(regular);

        // The leave caption is also given the regular font, like the other rows, before its text
        // is chosen.
        TextView leave = fragmentLayout.findViewById(R.id.settings_leave_caption);
        leave.setTypeface(regular);
        // The leave row reads as register or log out depending on isLoggedOut; the click handler
        // calls MainApplication.leave() in both cases.
        if (RouteradarApplication.getInstance().isLoggedOut()) {
            leave.setText(R.string.settings_register_button_caption);
        } else {
            leave.setText(R.string.settings_logout_button_caption);
        }

        /**
         * Offline mode switch.
         */
        offlineSwitch = fragmentLayout.findViewById(R.id.settings_offline_switch);
        // Tapping anywhere on the row flips the switch, and the change fires the listener below,
        // so row taps and switch taps run the same Pro check.
        fragmentLayout.findViewById(R.id.settings_offline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlineSwitch.setChecked(!offlineSwitch.isChecked());
            }
        });

        // When a non-Pro user turns the switch on, setChecked(false) fires this listener again
        // with checked false. That inner call is neither Pro nor checked, so it does nothing and
        // cannot loop. The outer call then posts the promo event.
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // If Routeradar Pro is enabled, apply the new state.
                if (MainApplication.isRouteradarPro()) {
                    // For Pro users both on and off are stored. For non-Pro users turning the
                    // switch off is not stored, since the switch can only be off already.
                    MainApplication.setOfflineEnabled(checked);
                }
                // Otherwise this is a Pro extra: prompt user and do not
                // enable switch.
                else if (checked) {
                    // Prevent from enabling.
                    compoundButton.setChecked(false);

                    // Prompt user.
                    Bundle parameters = PromoDialogFragment.newArguments(
                            PromoDialogFragment.PromoType.RouteradarProExtra,
                            "instellingen"
                    );
                    // The RouteradarProExtra type tells this promo apart from the plain
                    // RouteradarPro promo posted by the Pro row.
                    EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_ROUTERADAR_PRO_PROMO_DIALOG, parameters));
                }
            }
        });

        /**
         * Go to preferences.
         */
        fragmentLayout.findViewById(R.id.settings_preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No fragment transaction happens here; the page change depends on a receiver of
                // this event.
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_SETTINGS_PREFERENCES_FRAGMENT));
            }
        });

        /**
         * Go to download map activity.
         */
        fragmentLayout.findViewById(R.id.settings_download_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.START_DOWNLOAD_MAP_ACTIVITY));
            }
        });

        /**
         * Show the Routeradar Pro promo.
         */
        fragmentLayout.findViewById(R.id.settings_routeradar_pro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts the same event type as the switch handler, but with
                // PromoType.RouteradarPro and the same "instellingen" string.
                Bundle parameters = PromoDialogFragment.newArguments(
                        PromoDialogFragment.PromoType.RouteradarPro,
                        "instellingen"
                );
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_ROUTERADAR_PRO_PROMO_DIALOG, parameters));
            }
        });

        /**
         * Go to my routeradar.
         */
        fragmentLayout.findViewById(R.id.settings_my_routeradar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_SETTINGS_MY_ROUTERADAR_FRAGMENT));
            }
        });

        /**
         * Go to about routeradar.
         */
        fragmentLayout.findViewById(R.id.settings_about_routeradar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getInstance().post(new AppEvent(AppEvent.EventType.PUSH_SETTINGS_ABOUT_ROUTERADAR_FRAGMENT));
            }
        });

        /**
         * Leave the current account.
         */
        fragmentLayout.findViewById(R.id.settings_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RouteradarApplication.getInstance().isLoggedIn()) {
                    // The leave click is tracked as an article page view only when isLoggedIn
                    // is set, and it is tracked before leave() runs.
                    AnalyticsManager.getInstance().trackScreen(PageView.createArticle("uitloggen", null));
                }

                // Runs whether or not the user is logged in, so register and log out share this
                // one call.
                MainApplication.leave();
            }
        });

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        // Setting the switch here fires its listener. For a Pro user it calls setOfflineEnabled
        // with the value just read, so nothing changes. For anyone else the value is false, so
        // neither branch acts.
        super.onResume();

        // Only checked when Routeradar Pro is active
        // and offline mode is enabled.
        offlineSwitch.setChecked(MainApplication.isRouteradarPro() && MainApplication.isOfflineEnabled());
    }

}
