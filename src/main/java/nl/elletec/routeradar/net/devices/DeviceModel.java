package nl.elletec.routeradar.net.devices;

import android.text.TextUtils;

import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.content.impl.AbstractContentItem;

import nl.elletec.routeradar.net.devices.notifications.NotificationList;

/**
 * Model item that registers and updates a device with the RouteradarAPI.
 */
public class DeviceModel extends AbstractContentItem {
	/**
	 * Notifications depend on the device identifier, set after each successful registration.
	 */
	private NotificationList notifications = new NotificationList();
	/**
	 * Get the list of device notifications.
	 *
	 * @return The list of device notifications.
	 */
	public NotificationList getNotifications() {
		return this.notifications;
	}

	private String token;
	/**
	 * Set the token sent when registering the device.
	 * This is pushed whenever fetch is called.
	 */
	public void setToken(String token) {
		// Compares string contents, so only a changed token invalidates.
		if (!TextUtils.equals(this.token, token)) {
			this.token = token;
			// Forces a new registration on the next fetch.
			invalidate(false);
		}
	}

	private String uid;
	/**
	 * Set the uid sent when registering the device.
	 * This is pushed whenever fetch is called.
	 */
	public void setUid(String uid) {
		if (!TextUtils.equals(this.uid, uid)) {
			this.uid = uid;
			invalidate(false);
		}
	}

	/**
	 * The device previously received for this model's parameters
	 * (uid and token).
	 */
	private Device device;
	public boolean hasDevice() {
		return this.device != null;
	}

	/**
	 * The error previously received for this model's parameters
	 * (uid and token).
	 */
	private Throwable error;

	/**
	 * Register the device coupled to this model if needed.
	 *
	 * @see AbstractContentItem#fetchIfNeeded()
	 *
	 * @return The result of fetchIfNeeded.
	 */
	public boolean refreshDevice() {
		return this.fetchIfNeeded();
	}

	@Override
	public void invalidate(boolean soft) {
		this.device = null;
		// Soft invalidation also drops the uid, so no registration is made until a new uid is set.
		if (soft) {
			this.uid = null;
		}
		super.invalidate(soft);
	}

	@Override
	protected Operation getFetchOperation(boolean trigger) {
		// Registration requires both token and uid; otherwise no operation is created.
		if (this.token != null && this.uid != null) {
			return new DeviceRegisterOperation(this, new Device(this.token, this.uid));
		}
		return null;
	}

	@Override
	public void didFinishOperation(Operation operation) {
		this.error = null;
		if (operation instanceof DeviceRegisterOperation) {
			// The notification list follows the registered device and is fetched only after its
			// identifier is known.
			this.device = (Device)operation.getResult();
			// Update the notification list's device identifier,
			// then fetch it if needed.
			this.notifications.setDeviceId(this.device
					.getDeviceIdentifier());
			this.notifications.fetchIfNeeded();
		}
		super.didFinishOperation(operation);
	}

	@Override
	public void didFailOperation(Operation operation, Throwable error) {
		this.error = error;
		this.device = null;
		// reset the device identifier on the notification list.
		this.notifications.setDeviceId(null);
		super.didFailOperation(operation, error);
	}
}
