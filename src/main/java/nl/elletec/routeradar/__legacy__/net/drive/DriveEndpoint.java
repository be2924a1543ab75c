package nl.elletec.routeradar.__legacy__.net.drive;

import d.b.k;
import d.b.o;

public interface DriveEndpoint
{

	/**
	 * Each call pairs its request type with its own matching response type.
	 */
	@o(a = "drive/predict")
	@k(a = "Authorization: Basic")
	d.b_2<DrivePredictResponse> predict(@d.b.a_2 DrivePredictRequest data);

	@o(a = "drive/setcalculatedroute")
	@k(a = "Authorization: Basic")
	d.b_2<DriveSetCalculatedRouteResponse> setCalculatedRoute(
			@d.b.a_2 DriveSetCalculatedRouteRequest driveSetCalculatedRouteRequest);

}
