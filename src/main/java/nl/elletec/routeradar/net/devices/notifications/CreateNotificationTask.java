/*
 * Sends a new notification for one device to the server: execute passes the whole record to the
 * devices endpoint and enqueues the call, with this object as the callback for the reply.
 */
package nl.elletec.routeradar.net.devices.notifications;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class CreateNotificationTask extends RecordResponseCallback<Notification> {

    private final String deviceId;
    private final Notification notification;

    public CreateNotificationTask(String deviceId, Notification notification) {
        super(notification);
        this.deviceId = deviceId;
        this.notification = notification;
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().devicesEndpoint.createNotification(deviceId, notification).enqueue(this);
    }
}
