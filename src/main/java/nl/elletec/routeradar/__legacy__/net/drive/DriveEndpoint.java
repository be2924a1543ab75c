/*
 * Retrofit interface for two POST calls to the drive API, predict and setcalculatedroute. Each
 * call takes its request object as the JSON body and sends a fixed Authorization: Basic header.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DriveEndpoint
{

	@POST(value = "drive/predict")
	@Headers(value = "Authorization: Basic")
	Call<DrivePredictResponse> predict(@Body DrivePredictRequest data);

	@POST(value = "drive/setcalculatedroute")
	@Headers(value = "Authorization: Basic")
	Call<DriveSetCalculatedRouteResponse> setCalculatedRoute(
			@Body DriveSetCalculatedRouteRequest driveSetCalculatedRouteRequest);

}
