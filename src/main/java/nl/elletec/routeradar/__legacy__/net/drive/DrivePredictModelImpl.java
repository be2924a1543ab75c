/*
 * Keeps the driving-mode state for prediction requests: while auto fetch is enabled it listens to
 * location fixes, integrates speed into a running total distance, collects a thinned location
 * history, and builds DrivePredictTask operations that carry that history, the chosen route ids
 * and the server's opaque predict state. Results come back through didFinishOperation, which
 * merges new predictions with ones still awaiting feedback, adopts the poll interval, trims the
 * sent locations and hands the model to the attached processor. A route geometry set from outside
 * is uploaded through DriveSetCalculatedRouteTask, and the ids it returns replace the preferred
 * route ids in later requests. Outside foreground mode, fetch samples the total distance once a
 * minute and switches auto fetch off when the car has barely moved.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.zaltaro.model.operation.Operation;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import nl.elletec.routeradar.__legacy__.app.LocationTracker;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;
import nl.elletec.routeradar.__legacy__.map.LocationFix;
import nl.elletec.routeradar.__legacy__.map.LocationListener2;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.api.geojson.LineString;
import nl.elletec.routeradar.net.api.geojson.MultiLineString;
import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItemBase;

public class DrivePredictModelImpl extends PreferenceAwareModelItemBase implements LocationListener2, DrivePredictModel {

	/**
	 * Callbacks the model makes: enable when auto fetch turns on, disable when it turns off, and
	 * process after the predictions or the total distance change.
	 */
	protected interface DrivePredictModelProcessor {
		void enableDrivePredictModelProcessing( DrivePredictModel model );
		void disableDrivePredictModelProcessing( DrivePredictModel model );
		void processDrivePredictModel( DrivePredictModel model );
	}
	
	private Date startTimestamp;
	private List<DrivePrediction> predictions;
	/**
	 * Opaque state returned with each response and sent back in the next request; reset to null
	 * when the preferred route group changes or auto fetch stops, so the next request starts
	 * without it.
	 */
	private DrivePredictState predictState;
	/**
	 * Meters driven since auto fetch was enabled, built up from speed; null while auto fetch is
	 * off, which fetch uses to skip stationary sampling.
	 */
	private Double totalDistance;
	private Date lastDistanceTimestamp;
	private boolean foreground;
	private Location lastLocation;
	private final long sampleIntervalMs;
	private final LocationTracker.MapLocationSource locationSource;
	/**
	 * Fixes not yet sent to the server; a fix is appended only when it is at least 5 m from the
	 * previous fix, and sent fixes are removed after each fetch result.
	 */
	private final List<Location> locationHistory;
	/**
	 * totalDistance readings taken by checkStationary, oldest first, capped at suspendSampleCount
	 * entries.
	 */
	private final ArrayList<Double> sampleHistory;
	private Date lastSampleTime;
	private int suspendSampleCount;
	private float suspendDistance;
	private String preferredRouteGroupItemId;
	private String preferredRouteItemId;
	private List<String> preferredRouteAlternatives;
	private String activeRouteItemId;

	private LineString calculatedRouteGeometry;
	private String calculatedRouteGroupId;
	private String calculatedRouteId;
	/**
	 * The upload in flight; while set, no second upload starts, and results of a replaced upload
	 * are recognized by identity and ignored.
	 */
	private DriveSetCalculatedRouteTask calculatedRouteOperation;
	
	private String name;
	private String roadType;
	private Float speedLimit;

	private DrivePredictModelProcessor processor;

	// cached route geometries of the preferred route group, keyed by route item id
	Map<String, MultiLineString> routes;

	public DrivePredictModelImpl() {
		this.sampleIntervalMs = 60000; // sample every minute
		this.locationSource = new LocationTracker.MapLocationSource();
		this.locationHistory = new ArrayList<Location>();
		this.sampleHistory = new ArrayList<Double>();
		// Computes the suspend thresholds from the config, so the config must be readable when the
		// model is constructed.
		setForegroundMode(false);
	}

	protected void setProcessor( DrivePredictModelProcessor processor ) {
		this.processor = processor;
	}
	
	@Override
	public boolean getForegroundMode() {
		return this.foreground;
	}
	
	@Override
	public void setForegroundMode( boolean foreground ) {
		synchronized( this ) {
			this.foreground = foreground;
			if( this.foreground ) {
				// Entering foreground drops the collected samples, so after leaving it a full
				// window must be sampled again before fetching can be suspended.
				this.sampleHistory.clear();
				this.lastSampleTime = null;
			} else {
				// The delay is multiplied by 1000 to compare it with the millisecond interval; a
				// delay of 300 gives 300000 / 60000 = 5 samples.
				this.suspendSampleCount = Math.round( RouteradarApi.getInstance().config.getReportNotificationSuspendDelay() * 1000 / this.sampleIntervalMs );
				this.suspendDistance = RouteradarApi.getInstance().config.getReportNotificationSuspendDistance();
			}
		}
	}
	
	@Override
	public Date getStartTimestamp() {
		return this.startTimestamp;
	}
	
	@Override
	public void setStartTimestamp( Date startTimestamp ) {
		this.startTimestamp = startTimestamp;
	}
	
	@Override
	public Double getTotalDistance() {
		return this.totalDistance;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public String getRoadType() {
		return this.roadType;
	}
	
	@Override
	public Float getSpeedLimit() {
		return this.speedLimit;
	}
	
	@Override
	public List<DrivePrediction> getPredictions() {
		synchronized( this ) {
			// Each prediction is refreshed against the current total distance before the list is
			// handed out, so the processor sees positions for the latest distance.
			if( this.predictions != null ) {
				Double totalDistance = this.totalDistance;
				for( DrivePrediction p : this.predictions ) {
					p.setTotalDistance( totalDistance );
					p.updateRelativePosition( RouteradarApi.getInstance().config.getPredictionFeedbackRadius() );
				}
			}
		}
		return this.predictions;
	}

	@Override
	public void setCalculatedRouteGeometry( LineString geometry ) {
		synchronized( this ) {
			this.calculatedRouteGeometry = geometry;
			// Clearing the ids makes requestCalculatedRoute upload the new geometry after the next
			// fetch result; until then requests carry null route ids.
			this.calculatedRouteGroupId = null;
			this.calculatedRouteId = null;
			if( this.calculatedRouteOperation != null ) {
				// After cancelling, the field is null, so a late result from the old upload fails
				// the identity check in the result and failure handlers.
				this.calculatedRouteOperation.cancel();
				this.calculatedRouteOperation = null;
			}
		}
	}

	@Override
	public LineString getCalculatedRouteGeometry() {
		return this.calculatedRouteGeometry;
	}
	
	@Override
	public void setPreferredRoute( String groupItemId, String routeItemId, List<String> alternativeItemIds ) {
		synchronized (this) {
			this.preferredRouteItemId = routeItemId;
			// Only a change of group resets the cached routes, alternatives, predict state and
			// active route; within the same group only the preferred route item id changes.
			if (!TextUtils.equals(this.preferredRouteGroupItemId, groupItemId)) {
				this.preferredRouteGroupItemId = groupItemId;
				this.preferredRouteAlternatives = alternativeItemIds;
				this.routes = loadCachedRouteGeometries(groupItemId);
				this.predictState = null;
				setActiveRouteItemId(routeItemId);
			}
		}
	}
	
	@Override
	public String getPreferredRouteGroupItemId() {
		return this.preferredRouteGroupItemId;
	}
	
	@Override
	public String getPreferredRouteItemId() {
		return this.preferredRouteItemId;
	}
	
	private void setActiveRouteItemId(String routeItemId) {
		if (!TextUtils.equals(this.activeRouteItemId, routeItemId)) {
			this.activeRouteItemId = routeItemId;
		}
	}
	
	@Override
	public String getActiveRouteItemId() {
		return this.activeRouteItemId;
	}
	
	@Override
	public GeoPoint getPreferredRouteDestination() {
		// The destination is the last point of the preferred route's cached geometry; null when
		// the cache, the group or the route id is missing.
		if (this.routes == null || this.preferredRouteGroupItemId == null || this.preferredRouteItemId == null) {
			return null;
		}
		MultiLineString geometry = this.routes.get(this.preferredRouteItemId);
		if (geometry == null) {
			return null;
		}
		return geometry.getLastGeoPoint();
	}
	
	@Override
	public void fetch( boolean reload ) {
		// Without auto fetch there is no distance yet, so there is nothing to sample.
		if( this.totalDistance != null && checkStationary( this.totalDistance ) ) {
			return;
		}
		super.fetch( reload );
	}

	/**
	 * Takes at most one sample per minute and reports stationary when the oldest and newest
	 * samples in a full window differ by less than suspendDistance; with 5 samples the window
	 * spans four minutes.
	 */
	private boolean checkStationary( double totalDistance ) {
		// If the client has requested not to suspend fetching we do nothing
		if( this.foreground ) {
			return false;
		}
		Date now = new Date();
		// check that enough time has passed
		if( this.lastSampleTime != null && now.getTime() - this.lastSampleTime.getTime() < this.sampleIntervalMs ) {
			return false;
		}
		// enforce the history size
		while( !this.sampleHistory.isEmpty() && this.sampleHistory.size() >= this.suspendSampleCount ) {
			this.sampleHistory.remove( 0 );
		}
		this.sampleHistory.add( totalDistance );
		this.lastSampleTime = now;
		// check if we have enough samples
		if( this.sampleHistory.size() < this.suspendSampleCount ) {
			return false;
		}
		// check if the first and the last sample are far apart enough to consider fetching
		if( Math.abs( totalDistance - this.sampleHistory.get( 0 ) ) >= this.suspendDistance ) {
			return false;
		}
		// the distance barely changed over the sampled period, stop fetching
		setIsAutoFetchEnabled( false );
		return true;
	}

	@Override
	public void setIsAutoFetchEnabled( boolean enabled ) {
		// Local state changes only when the enabled flag actually changes; a repeated call with
		// the same value only reaches the base class.
		if( isAutoFetchEnabled() ) {
			if( !enabled ) {
				this.startTimestamp = null;
				this.predictState = null;
				this.locationSource.stop();
				this.totalDistance = null;
				this.lastDistanceTimestamp = null;
				this.lastLocation = null;
				this.sampleHistory.clear();
				this.lastSampleTime = null;
				disableProcessing();
			}
		} else {
			if( enabled ) {
				// Enabling starts the distance at 0 with the start time as the baseline for speed
				// integration, and starts location updates before the processor is told.
				this.startTimestamp = new Date();
				this.totalDistance = Double.valueOf( 0 );
				this.lastDistanceTimestamp = this.startTimestamp;
				this.locationSource.start( this );
				enableProcessing();
			}
		}
		super.setIsAutoFetchEnabled( enabled );
	}
	
	@Override
	protected Operation getFetchOperation( boolean reload ) {
		// No request is built while navigation is active or while no drive context can be made.
		if (RouteradarApplication.isNavigationActive()) {
			return null;
		}
		DriveContext context = DriveContext.newInstance( getLastLocation(), RouteradarApplication.batteryMonitor.getBatteryLevel() );
		if( context == null ) {
			return null;
		}
		Operation op = null;
		synchronized( this ) {
			// A calculated route takes priority over the preferred route even while its ids are
			// still null. The history is copied, and only when it has two or more fixes, so later
			// fixes and the trimming in handleFetchResult do not change what the task sends.
			if (this.calculatedRouteGeometry != null) {
				op = new DrivePredictTask( DrivePredictModelImpl.this, this.calculatedRouteGroupId, this.calculatedRouteId, 10, context, this.locationHistory.size() >= 2 ? new ArrayList<Location>( this.locationHistory ) : null, this.predictState, this.totalDistance );
			} else {
				op = new DrivePredictTask( DrivePredictModelImpl.this, this.preferredRouteGroupItemId, this.preferredRouteItemId, 10, context, this.locationHistory.size() >= 2 ? new ArrayList<Location>( this.locationHistory ) : null, this.predictState, this.totalDistance );
			}
		}
		return op;
	}

	@Override
	public void didFinishOperation( Operation operation ) {
		// The result handlers run under the instance lock; the base class is called after the lock
		// is released.
		synchronized( this ) {
			if( operation instanceof DrivePredictTask ) {
				handleFetchResult( operation );
			} else if( operation instanceof DriveSetCalculatedRouteTask ) {
				handleCalculatedRouteResult( operation );
			}
		}
		super.didFinishOperation( operation );
	}
	
	protected void handleFetchResult( Operation operation ) {
		DrivePredictResponse response = (DrivePredictResponse)operation.getResult();
		// A null response keeps the previous name, predictions and state, but the poll interval
		// and the trimming below still apply.
		if( response != null ) {
			this.name = response.getName();
			this.roadType = response.getRoadType();
			this.speedLimit = response.getSpeedLimit();
			List<DrivePrediction> predictions = response.getPredictions();
			mergePredictions( predictions );
			this.predictState = response.getDrivePredictState();
		}
		DrivePredictTask task = (DrivePredictTask)operation;
		Integer pollInterval = task.getPollInterval();
		if( pollInterval != null && pollInterval.intValue() > 0 ) {
			// The server gives seconds: 30 becomes 30000 ms; a missing or non-positive value keeps
			// the current interval.
			setAutoFetchInterval( pollInterval.intValue() * 1000 );
		}
		List<Location> sentLocations = task.getLocations();
		if( sentLocations != null ) {
			// The task was given a history copy only when it held at least two fixes, so a
			// non-null list here is not empty.
			Location lastSentLocation = sentLocations.get( sentLocations.size() - 1 );
			long lastSentTime = lastSentLocation.getTime();
			ListIterator<Location> locationIt = this.locationHistory.listIterator();
			while( locationIt.hasNext() ) {
				Location location = locationIt.next();
				// Removal is by timestamp, so fixes that arrived during the request stay for the
				// next one: with 100 as the last sent time, stored times 90, 100 and 105 leave
				// only 105.
				if( location.getTime() <= lastSentTime ) {
					locationIt.remove();
				}
			}
		}
		// process the predictions using the processor
		processPredictions();
		
		// send the calculated route geometry to the server if still needed
		requestCalculatedRoute();
		
	}
	
	protected void handleCalculatedRouteResult( Operation operation ) {
		// Ignores any result that is not from the current upload.
		if( this.calculatedRouteOperation != operation ) {
			return; // not the latest calculated route operation
		}
		DriveSetCalculatedRouteResponse response = (DriveSetCalculatedRouteResponse)operation.getResult();
		if( response != null ) {
			this.calculatedRouteGroupId = response.getCalculatedRouteGroupId();
			this.calculatedRouteId = response.getCalculatedRouteId();
		}
	}
	
	/**
	 * Uploads only when not navigating, a geometry is set, its ids are not both known and no
	 * upload is in flight; being called after every fetch result, it retries a failed upload then.
	 */
	protected void requestCalculatedRoute() {
		if (RouteradarApplication.isNavigationActive()) {
			return;
		}
		if( this.calculatedRouteGeometry == null ) {
			return;
		}
		if( this.calculatedRouteGroupId != null && this.calculatedRouteId != null ) {
			return;
		}
		if( this.calculatedRouteOperation != null ) {
			return;
		}
		// ok, get on with it
		this.calculatedRouteOperation = new DriveSetCalculatedRouteTask( DrivePredictModelImpl.this, this.calculatedRouteGeometry );
		this.calculatedRouteOperation.start();
	}

	@Override
	public void didFailOperation( Operation operation, Throwable throwable ) {
		synchronized( this ) {
			if( operation instanceof DrivePredictTask ) {
				handleFetchFailure( operation, throwable );
			} else if( operation instanceof DriveSetCalculatedRouteTask ) {
				handleCalculatedRouteFailure( operation, throwable );
			}
		}
		super.didFailOperation( operation, throwable );
	}
	
	/**
	 * Failures still adopt the poll interval; the location history is left intact, so the same
	 * fixes are sent again next time.
	 */
	public void handleFetchFailure( Operation operation, Throwable throwable ) {
		DrivePredictTask task = (DrivePredictTask)operation;
		Integer pollInterval = task.getPollInterval();
		if( pollInterval != null && pollInterval.intValue() > 0 ) {
			setAutoFetchInterval( pollInterval.intValue() * 1000 );
		}
	}
	
	public void handleCalculatedRouteFailure( Operation operation, Throwable throwable ) {
		if( this.calculatedRouteOperation != operation ) {
			return; // not the latest calculated route operation
		}
		// Clearing the field lets requestCalculatedRoute retry after the next fetch result.
		this.calculatedRouteOperation = null;
	}

	/**
	 * Old predictions whose report matches a fresh one by item id are merged into it; unmatched
	 * old ones survive as copies only while their feedback is eligible or requesting. Example: old
	 * A (eligible), B (other feedback), C and fresh C', D give A copy, C', D.
	 */
	private void mergePredictions( List<DrivePrediction> freshPredictions ) {
		// copy those predictions from the original list into the new list that need to stick around
		if( this.predictions != null ) {
			for( DrivePrediction prediction : this.predictions ) {
				Report report = prediction.getReport();
				DrivePrediction freshPrediction = findPredictionForReport( report, freshPredictions );
				if( freshPrediction != null ) {
					freshPrediction.merge( prediction );
				} else if( isEligiblePrediction( prediction ) ) {
					// The response may have had no predictions; the list is then created only if
					// an old prediction survives, otherwise predictions becomes null.
					if( freshPredictions == null ) {
						freshPredictions = new ArrayList<DrivePrediction>();
					}
					// Survivors are inserted at the front, so several of them end up in reverse of
					// their old order.
					freshPredictions.add( 0, new DrivePrediction( prediction ) );
				}
			}
		}
		this.predictions = freshPredictions;
	}
	
	private boolean isEligiblePrediction( DrivePrediction p ) {
		switch( p.getFeedback() ) {
			case ELIGIBLE:
			case REQUESTING:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Matches on the report item id; a null report or list finds no match.
	 */
	private DrivePrediction findPredictionForReport( Report report, List<DrivePrediction> predictions ) {
		if( report == null || predictions == null ) {
			return null;
		}
		String needle = report.getItemId();
		for( DrivePrediction prediction : predictions ) {
			Report predictionReport = prediction.getReport();
			if( predictionReport != null && needle.equals( predictionReport.getItemId() ) ) {
				return prediction;
			}
		}
		return null;
	}
	
	/**
	 * Records each fix as the latest, adds it to the history when far enough from the previous
	 * fix, and grows the total distance by speed times elapsed time.
	 */
	private void updateLocation( Location location ) {
		Location from = this.lastLocation;
		Location to = this.lastLocation = location;
		if( this.lastLocation != null ) {
			// The 5 m is measured from the previous fix, not from the last stored one, so fixes
			// creeping less than 5 m apart are never stored.
			if( from == null || from.distanceTo( to ) >= 5 ) {
				this.locationHistory.add( this.lastLocation );
			}
			if( from != null ) {
				// updates totalDistance
				if( this.lastLocation.hasSpeed() && this.lastDistanceTimestamp != null && this.totalDistance != null ) {
					Date now = new Date();
					// Speed is in meters per second: 20 m/s over 3000 ms adds 20 * 3000 / 1000 =
					// 60 m.
					float distanceDelta = this.lastLocation.getSpeed() * ( now.getTime() - this.lastDistanceTimestamp.getTime() ) / 1000;
					// The timestamp moves even when the delta is zero, so time spent standing
					// still is not counted at a later speed.
					this.lastDistanceTimestamp = now;
					if( distanceDelta > 0 ) {
						this.totalDistance = this.totalDistance + distanceDelta;
						// The processor and listeners are notified only when the distance actually
						// grew.
						processPredictions();
						didChange();
					}
				}
			} else {
				// fetch when the first location is received
				fetch();
			}
		}
		
	}
	
	private Location getLastLocation() {
		return this.lastLocation;
	}
	
	// LocationListener2 implementatie
	
	@Override
	public void onLocationUpdate( Location location, LocationFix fix ) {
		// Fixes are handled under the same lock as the operation callbacks.
		synchronized( this ) {
			updateLocation( location );
		}
	}

	// PROCESSING

	private void enableProcessing() {
		if( this.processor != null ) {
			this.processor.enableDrivePredictModelProcessing( this );
		}
	}
	
	private void disableProcessing() {
		if( this.processor != null ) {
			this.processor.disableDrivePredictModelProcessing( this );
		}
	}
	
	/**
	 * The processor is called only once predictions exist.
	 */
	private void processPredictions() {
		if( this.processor != null && this.predictions != null ) {
			this.processor.processDrivePredictModel( this );
		}
	}

	/**
	 * Returns the cached route geometries only when the stored group id equals the requested one;
	 * a missing entry or malformed JSON gives null.
	 */
	public static Map<String, MultiLineString> loadCachedRouteGeometries(String groupItemId) {
		if (groupItemId == null) {
			return null;
		}
		SharedPreferences sharedPreferences = RouteradarApplication.instance.getSharedPreferences("49c6205ac5eec77f8cb8667a28150cbf", Context.MODE_PRIVATE);
		String routeGroupItemId = sharedPreferences.getString("f2ad0f68f8921979e832a1f754f3760a", null);
		if (!TextUtils.equals(groupItemId, routeGroupItemId)) {
			return null;
		}
		String json = sharedPreferences.getString("729f04211c1924d376e89dd98b737b6b", null);
		if (json != null) {
			try {
				Type itemType = new TypeToken<HashMap<String, MultiLineString>>(){}.getType();
				return RouteradarApi.getInstance().getGson().fromJson(json, itemType);
			} catch (JsonSyntaxException e) {
			}
		}
		return null;
	}
	
}
