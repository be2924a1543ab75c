/*
 * Immutable list entry that pairs a layout resource id with the row's data and its separator flag.
 * The constructor is private, so the static factories are the only way to build one, and each
 * layout always comes with the data type its holder casts to.
 */
package nl.elletec.routeradar.notifications.list;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.net.devices.notifications.Notification;

public class NotificationItem {
    /**
     * The layout id doubles as the RecyclerView view type and as the layout the adapter inflates.
     */
    private final int type;
    private final Object data;
    private final boolean visible;

    public static NotificationItem createNotification(Notification data, boolean visible) {
        return new NotificationItem(R.layout.app_v4_notification_item, data, visible);
    }

    public static NotificationItem createHeader(String data, boolean visible) {
        return new NotificationItem(R.layout.app_v4_notification_header_item, data, visible);
    }

    public static NotificationItem createHelpText(String data, boolean visible) {
        return new NotificationItem(R.layout.app_v4_notification_help_text_item, data, visible);
    }

    private NotificationItem(int type, Object data, boolean visible) {
        this.type = type;
        this.data = data;
        this.visible = visible;
    }

    protected int getType() {
        return this.type;
    }

    public Object getData() {
        return data;
    }

    protected boolean isVisible() {
        return visible;
    }
}
