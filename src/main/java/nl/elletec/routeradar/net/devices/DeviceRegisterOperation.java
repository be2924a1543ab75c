/*
 * Posts the given device to the register endpoint of the current RouteradarApi instance, acting as
 * its own response callback so the returned device becomes the operation's result.
 */
package nl.elletec.routeradar.net.devices;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

/**
 * Request to register the current device with Routeradar.
 */
public class DeviceRegisterOperation extends ValueResponseCallback<Device> {
	protected final Device device;

	public DeviceRegisterOperation(ModelSource source, Device device) {
		super(source, false);
		this.device = device;
	}

	@Override
	protected void execute() {
		RouteradarApi.getInstance().devicesEndpoint
				.register(this.device).enqueue(this);
	}
}
