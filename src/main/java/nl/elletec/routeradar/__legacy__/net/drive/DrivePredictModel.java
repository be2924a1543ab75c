/*
 * Contract for a ModelSource that keeps the state of a drive's route predictions. It holds the
 * list of DrivePrediction values, the preferred route with its alternatives, and the geometry
 * calculated for the route, along with road details such as name, speed limit and road type.
 * Failures are reported as PredictModelException with an ErrorCode.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.zaltaro.model.content.ModelSource;

import java.util.Date;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.net.api.geojson.LineString;

public interface DrivePredictModel extends ModelSource
{

	/**
	 * Only the no-GPS case has a factory. It reads its message from the app's string resources, so
	 * RouteradarApplication.context must be set before it is called.
	 */
	public static class PredictModelException extends Exception
	{

		public static enum ErrorCode
		{
			ERROR_CODE_NO_GPS, ERROR_CODE_NO_PREDICTIONS,
		}

		private final ErrorCode errorCode;

		public static PredictModelException createNoGpsException()
		{
			String message = RouteradarApplication.context.getString(R.string.drive_predict_model_exception_no_gps);
			return new PredictModelException(message, ErrorCode.ERROR_CODE_NO_GPS);
		}

		private PredictModelException(String message, ErrorCode errorCode)
		{
			super(message);
			this.errorCode = errorCode;
		}

	}

	public Date getStartTimestamp();

	public void setStartTimestamp(Date startTimestamp);

	public void setForegroundMode(boolean foreground);

	public boolean getForegroundMode();

	public Double getTotalDistance();

	public GeoPoint getPreferredRouteDestination();

	public List<DrivePrediction> getPredictions();

	/**
	 * Takes the route group item id, the route item id and the item ids of the alternative routes.
	 */
	public void setPreferredRoute(String groupItemId, String routeItemId, List<String> alternativeItemIds);

	public String getName();

	public Float getSpeedLimit();

	public String getRoadType();

	public String getPreferredRouteGroupItemId();

	public String getPreferredRouteItemId();

	public LineString getCalculatedRouteGeometry();

	public void setCalculatedRouteGeometry(LineString calculatedRouteGeometry);

	public String getActiveRouteItemId();

}
