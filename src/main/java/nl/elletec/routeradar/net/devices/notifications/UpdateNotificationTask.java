/*
 * Sends changes to an existing notification of a device: execute enqueues an update call that
 * names the item by its id and carries the whole record, with this object as the callback.
 */
package nl.elletec.routeradar.net.devices.notifications;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class UpdateNotificationTask extends RecordResponseCallback<Notification> {

    private final String deviceId;
    private final Notification notification;

    public UpdateNotificationTask(String deviceId, Notification notification) {
        super(notification);
        this.deviceId = deviceId;
        this.notification = notification;
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().devicesEndpoint.updateNotification(deviceId, notification.getItemId(), notification).enqueue(this);
    }
}
