/*
 * Deletes one notification of a device on the server: execute enqueues the delete call with this
 * object as its callback.
 */
package nl.elletec.routeradar.net.devices.notifications;

import com.zaltaro.model.request.ItemResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class DeleteNotificationTask extends ItemResponseCallback<Notification> {

    private final String deviceId;
    private final Notification notification;

    public DeleteNotificationTask(String deviceId, Notification notification) {
        super(notification);
        this.deviceId = deviceId;
        this.notification = notification;
    }

    @Override
    protected void execute() {
        // The request carries only the item id, while the constructor hands the whole notification
        // to the base class.
        RouteradarApi.getInstance().devicesEndpoint.deleteNotification(deviceId, notification.getItemId()).enqueue(this);
    }
}
