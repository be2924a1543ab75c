/*
 * Fetches all notifications of one device: execute enqueues the list request with this object as
 * its callback, and the constructor passes the target collection and false to the base class.
 */
package nl.elletec.routeradar.net.devices.notifications;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.request.ListResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class FetchNotificationsTask extends ListResponseCallback<Notification> {

    private final String deviceId;

    public FetchNotificationsTask(ModelCollection collection, String deviceId) {
        super(collection, false);
        this.deviceId = deviceId;
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().devicesEndpoint.fetchNotifications(deviceId).enqueue(this);
    }
}
