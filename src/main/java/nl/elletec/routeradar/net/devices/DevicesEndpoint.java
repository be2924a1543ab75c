/*
 * Retrofit declarations for device registration and the per-device notification resource, with
 * paths relative to the client's base URL. Registering returns a device whose identifier fills
 * {did} in the notification calls; {nid} selects one notification for update and delete, and
 * create, update and delete each return a Notification.
 */
package nl.elletec.routeradar.net.devices;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import java.util.List;

import nl.elletec.routeradar.net.devices.notifications.Notification;

public interface DevicesEndpoint {
	@POST("devices")
	Call<Device> register(@Body Device device);

	@GET("devices/{did}/notifications")
	Call<List<Notification>> fetchNotifications(@Path("did") String did);

	@POST("devices/{did}/notifications")
	Call<Notification> createNotification(@Path("did") String did,
										   @Body Notification notification);

	@PUT("devices/{did}/notifications/{nid}")
	Call<Notification> updateNotification(@Path("did") String did,
										   @Path("nid") String nid,
										   @Body Notification notification);

	@DELETE("devices/{did}/notifications/{nid}")
	Call<Notification> deleteNotification(@Path("did") String did,
										   @Path("nid") String nid);

}
