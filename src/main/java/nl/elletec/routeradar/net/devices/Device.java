package nl.elletec.routeradar.net.devices;

import com.google.gson.annotations.Expose;

/**
 * Container for the request and the endpoint response when registering
 * a device. The response holds the device identifier.
 */
public class Device {
	/**
	 * Fixed os value for every device registered through the two-argument constructor.
	 */
	public static final String OS_ANDROID = "android";

	@Expose
	private String did;
	@Expose
	private String os;
	@Expose
	private String token;
	@Expose
	private String uid;

	/**
	 * Used for deserializing the register response.
	 */
	public Device() {}

	public Device(String token, String uid) {
		this.os = OS_ANDROID;
		this.token = token;
		this.uid = uid;
	}

	/**
	 * Null until filled from a register response.
	 */
	public String getDeviceIdentifier() {
		return did;
	}
}
