/*
 * Models one road observation reported by the user (incident, danger, speed check, jam or map
 * error), serialized with Gson through its @Expose fields and posted to or listed from the server.
 * The field constructor marks it NEW, the only state for which ObservationCollectionImpl returns a
 * create operation. When that save finishes, didFinishOperation copies the server's reply onto
 * this object. Time and position are not stored here but read through the attached DriveContext,
 * and intersects uses that position to test against a map bounding box.
 */
package nl.elletec.routeradar.__legacy__.net.observations;

import com.zaltaro.model.content.ModelItemState;
import com.zaltaro.model.content.impl.ModelItemImpl;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.Operation;
import com.google.gson.annotations.Expose;

import java.util.Date;

import nl.elletec.routeradar.__legacy__.map.BoundingBoxE6;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.net.drive.DriveContext;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.net.reports.ReportImpl;

public class Observation extends ModelItemImpl {
   
    
	/**
	 * Wire values for the type field; setType stores any string, so these values are not checked.
	 */
	public static final String OBSERVATION_TYPE_INCIDENT = "incident";
	public static final String OBSERVATION_TYPE_DANGER = "danger";
	public static final String OBSERVATION_TYPE_SPEEDCONTROL = "speedcontrol";
	public static final String OBSERVATION_TYPE_JAM = "jam";
	public static final String OBSERVATION_TYPE_MAP_ERROR_MAX_SPEED = "max-speed";
	public static final String OBSERVATION_TYPE_MAP_ERROR_OTHER = "map-error";
	
	public static final String OBSERVATION_TRAFFIC_JAM_SLOW = "slow";
	public static final String OBSERVATION_TRAFFIC_JAM_STATIONARY = "stopped";
	public static final String OBSERVATION_TRAFFIC_JAM_SLOW_STATIONARY = "slow-stopped";

	public static final String OBSERVATION_ACCIDENT_MINOR = "minor";
	public static final String OBSERVATION_ACCIDENT_MAJOR = "major";
	
	public static final String OBSERVATION_DANGER_WEATHER_FOG = "weather-fog";
	public static final String OBSERVATION_DANGER_WEATHER_SLIPPERY_ROAD = "weather-road-slippery";
	public static final String OBSERVATION_DANGER_ROAD_ROAD_WORKS = "road-construction";
	public static final String OBSERVATION_DANGER_ROAD_OBJECT_ON_ROAD = "road-object";
	public static final String OBSERVATION_DANGER_ROAD_HOLE_IN_ROAD = "road-hole";
	public static final String OBSERVATION_DANGER_ROAD_WRONG_WAY_DRIVER = "road-wrong-way-driver";
	public static final String OBSERVATION_DANGER_SHOULDER_OBJECT_ON_SHOULDER = "shoulder-object";
	public static final String OBSERVATION_DANGER_SHOULDER_STATIONARY_VEHICLE = "shoulder-vehicle";

	public static final String OBSERVATION_MAP_ERROR_OTHER_MISSING_ROAD = "missing-road";
	public static final String OBSERVATION_MAP_ERROR_OTHER_MISSING_EXIT = "missing-exit";
	public static final String OBSERVATION_MAP_ERROR_OTHER_MISSING_BRIDGE = "missing-bridge";
	public static final String OBSERVATION_MAP_ERROR_OTHER_INCORRECT_CROSSING = "incorrect-crossing";
	public static final String OBSERVATION_MAP_ERROR_OTHER_GENERIC_MAP_ERROR = "generic";
	
	public static final String OBSERVATION_SUBTYPE_SPEEDCONTROL_FIXED = "fixed";
	public static final String OBSERVATION_SUBTYPE_SPEEDCONTROL_MOBILE = "mobile";

	public static final String OBSERVATION_LANE_DRIVE = "drive";
	public static final String OBSERVATION_LANE_OTHER = "other";

	/**
	 * Path segment standing for the current user: self() stores it as uid, and
	 * ObservationFetchOperation's one-argument constructor passes it to the endpoint.
	 */
	public static final String UID_SELF = "self";
	
	/**
	 * Builds an instance whose server id is UID_SELF and whose state is CLEAN rather than NEW, so
	 * ObservationCollectionImpl.createSaveOperation returns null for it and it is not posted.
	 */
	public static Observation self() {
		Observation result = new Observation();
		result.uid = UID_SELF;
		result.setState(ModelItemState.CLEAN);
		return result;
	}

	@Expose
	private String uid;
	@Expose
	private DriveContext context;
	@Expose
	private String type;
	@Expose
	private String subtype;
	@Expose
	private Float speed;
	@Expose
	private String detail;
	@Expose
	private String direction;
	@Expose
	private Boolean isAnonymous;
	@Expose
	private ReportImpl report;
	
	/**
	 * Marks the item NEW so that a save through ObservationCollectionImpl creates it on the
	 * server.
	 */
	public Observation() {
	    setState(ModelItemState.NEW);
	}
	
	/**
	 * detail goes through setDetail, so it is trimmed and blank text is stored as null.
	 */
	public Observation(String type, String subType, String detail, String direction, Boolean anonymous) {
	    setState(ModelItemState.NEW);
		setType(type);
		setSubtype(subType);
		setDetail(detail);
		setDirection(direction);
		setAnonymous(anonymous);
	}
	
	@Override
	public String getServerId() {
		return uid;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getDetail() {
		return detail;
	}
	
	public Float getSpeed() {
		return speed;
	}
	
	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	/**
	 * Trims the text and stores null for an empty result: "  " trims to "" and is stored as null,
	 * " ice " is stored as "ice", and null stays null.
	 */
	public void setDetail(String detail) {
		String result = detail != null ? detail.trim() : null;
		this.detail = result == null || !result.isEmpty() ? result : null;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public Boolean isAnonymous() {
		return isAnonymous;
	}

	public void setAnonymous(Boolean isAnonymous) {
		this.isAnonymous = isAnonymous;
	}
	
	public void setContext(DriveContext context) {
		this.context = context;
	}
	
	public Report getReport() {
		return report;
	}
	
	/**
	 * When the operation is a SaveOperation, this copies the server's returned fields onto this
	 * instance. That includes the uid, so getServerId works afterwards. The speed and report
	 * fields are not copied.
	 */
	@Override
	public void didFinishOperation(Operation operation) {
		// The result is cast to Observation without a check, so every SaveOperation finishing on
		// this item must carry an Observation result.
		if (operation instanceof SaveOperation) {
			Observation saved = (Observation) operation.getResult();
			this.uid = saved.uid;
			this.type = saved.type;
			this.subtype = saved.subtype;
			this.detail = saved.detail;
			this.direction = saved.direction;
			this.isAnonymous = saved.isAnonymous;
			this.context = saved.context;
		}
		// The base handling runs in both branches, after any copy has been made.
		super.didFinishOperation(operation);
	}
	
	/**
	 * Reads the count from the server's report and returns null when no report was received.
	 */
	public Integer getConfirmCount() {
		return report != null ? report.getConfirmCount() : null;
	}
	
	public Date getTimestamp() {
		return context != null ? context.getTimestamp() : null;
	}
	
	public GeoPoint getGeoPoint() {
		return context != null ? context.getGeoPoint() : null;
	}
	
	/**
	 * Returns false for a null box or an observation without a position; otherwise the box's
	 * containsPoint decides.
	 */
	public boolean intersects(BoundingBoxE6 bounds) {
	    if (bounds == null) {
	        return false;
	    }
		GeoPoint location = getGeoPoint();
		return location != null && bounds.containsPoint(location);
	}
}
