/*
 * Gson response body of a drive prediction: road name, road type and speed limit, the predictions,
 * an active route id, and the predict state to send back with the next request; absent fields stay
 * null.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.google.gson.annotations.Expose;

import java.util.List;

public class DrivePredictResponse {

	@Expose private String name;
	@Expose private String roadType;
	@Expose private Float speedLimit;
	@Expose private String activeRid;
	@Expose private List<DrivePrediction> predictions;
	@Expose private DrivePredictState state;

	public String getName() {
		return this.name;
	}

	public String getRoadType() {
		return this.roadType;
	}

	public Float getSpeedLimit() {
		return this.speedLimit;
	}

	public List<DrivePrediction> getPredictions() {
		return this.predictions;
	}

	public String getActiveRouteItemId() {
		return this.activeRid;
	}
	
	public DrivePredictState getDrivePredictState() {
		return this.state;
	}
	
}
