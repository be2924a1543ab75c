/*
 * Describes one app-level request (show a fragment, start an activity, push a dialog, select a tab
 * or open an outside screen) as an event type plus an optional Bundle of arguments and an int of
 * flags. Fields are set once, by the constructors only, and the shorter constructors chain to the
 * full one, passing a null bundle and zero flags.
 */
package nl.elletec.routeradar.application.events;

import android.os.Bundle;

public class AppEvent {

    private EventType type;
    private Bundle bundle;
    private int flags;

    /**
     * With this constructor getBundle() returns null, so a receiver must not assume extras exist.
     */
    public AppEvent(EventType type) {
        this(type, null, 0);
    }

    public AppEvent(EventType type, Bundle bundle) {
        this(type, bundle, 0);
    }

    public AppEvent(EventType type, Bundle bundle, int flags) {
        this.type = type;
        this.bundle = bundle;
        this.flags = flags;
    }

    public EventType getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Names what a receiver should do; ReportViewHolder posts START_REPORT_DETAILS_ACTIVITY with
     * its report as extras.
     */
    public enum EventType {
        SHOW_MAIN_FRAGMENT,
        SHOW_START_FRAGMENT,

        START_LOGIN_ACTIVITY,
        START_REGISTER_ACTIVITY,
        START_AGREEMENT_ACTIVITY,
        START_REPORT_DETAILS_ACTIVITY,
        START_OBSERVATION_ACTIVITY,
        START_DOWNLOAD_MAP_ACTIVITY,
        START_PROFILE_EDIT_ACTIVITY,

        PUSH_TRAFFIC_LIST_FILTER_FRAGMENT,
        PUSH_ONE_BOX_SEARCH_FRAGMENT,
        PUSH_ROAD_SEARCH_FRAGMENT,
        PUSH_PREFERENCE_LIST_FRAGMENT,
        PUSH_NOTIFICATION_EDIT_FRAGMENT,

        PUSH_SETTINGS_PREFERENCES_FRAGMENT,
        PUSH_SETTINGS_PREFERENCES_NOTIFICATIONS_FRAGMENT,
        PUSH_SETTINGS_MY_ROUTERADAR_FRAGMENT,
        PUSH_SETTINGS_ABOUT_ROUTERADAR_FRAGMENT,

        PUSH_BETTER_ROUTE_DIALOG,

        PUSH_ROUTERADAR_PRO_PROMO_DIALOG,
        PUSH_LOGIN_NEEDED_ROUTERADAR_PRO_DIALOG,
        PUSH_CONFIRM_DELETE_PROFILE_DIALOG,

        SELECT_BOTTOM_NAVIGATION_ITEM,

        SELECT_REPORT_TAB_FILTER,

        SHOW_FLITSSERVICE_WEBSITE,
        SHOW_SYSTEM_SOUND_SETTINGS
    }
}
