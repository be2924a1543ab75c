/*
 * Gson request body for a drive prediction: route group id, route id, result limit, drive context
 * and the predict state from the previous response.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.google.gson.annotations.Expose;

import nl.elletec.routeradar.net.api.geojson.LineString;

public class DrivePredictRequest {

	@Expose String rgid;
	@Expose String rid;
	@Expose Integer limit;
	@Expose DriveContext context;
	@Expose DrivePredictState state;
	
	public DrivePredictRequest( String rgid, String rid, int limit, DriveContext driveContext, LineString locationHistory, DrivePredictState state ) {
		this.rgid = rgid;
		this.rid = rid;
		// The limit is boxed so Gson writes it as a number field.
		this.limit = Integer.valueOf( limit );
		this.context = driveContext;
		this.state = state;
	}
	
}
