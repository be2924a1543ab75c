/*
 * Wraps a map surface view that draws road reports and recent observations as annotations and
 * polylines, picks a day or night map style, and keeps camera and gesture settings across surface
 * and lifecycle changes. Setting reports, observations or their filters calls refreshOverlays,
 * which redraws everything unless a batch is open. Each redraw reuses annotation and polyline ids
 * from fixed starting values and deletes any ids that are left over. Camera requests made before
 * the surface exists are stored as pending values and replayed in onSurfaceCreated.
 * RouteradarMapSettings holds heading and gesture options apart from any surface, pushes them into
 * the surface settings on attach, and copies changes back through its observer callback. Manual
 * pan or zoom turns heading and following off, and a delayed task restores route heading and the
 * earlier zoom.
 */
package nl.elletec.routeradar.__legacy__.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKAnimationSettings;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKCoordinateRegion;
import com.zentatec.ngx.map.SKMapCustomPOI;
import com.zentatec.ngx.map.SKMapPOI;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSettings.SKHeadingMode;
import com.zentatec.ngx.map.SKMapSettings.SKMapDisplayMode;
import com.zentatec.ngx.map.SKMapSettings.SKTrafficMode;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.map.SKPOICluster;
import com.zentatec.ngx.map.SKScreenPoint;
import com.zentatec.ngx.map.traffic.SKTrafficIncident;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.observations.Observation;
import nl.elletec.routeradar.__legacy__.net.reports.Report;
import nl.elletec.routeradar.__legacy__.net.reports.Report.ReportType;
import nl.elletec.routeradar.__legacy__.net.reports.ReportSegment;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.config.Config;

/**
 * The view is its own surface listener; of the listener callbacks, only region-change end,
 * rotation, zoom, pan, annotation selection and surface creation do any work.
 */
public class RouteradarBaseMapView extends SKMapViewHolder implements SKMapSurfaceListener {
    /**
     * Stays null until onSurfaceCreated or onResume obtains it; most methods check it and then
     * log, return a fallback, or store a pending request.
     */
    private SKMapSurfaceView mapSurfaceView;
    /**
     * Read once in the constructor from preferences, with "auto" when the preference is unset.
     */
    private String defaultTheme;
    /**
     * Theme last applied by applyMapStyle; null until the first apply, which forces that first
     * call to set a style.
     */
    String currentTheme;
    /**
     * When non-null, it replaces defaultTheme in applyMapStyle.
     */
    private String mapThemeOverride;

    private MapViewListener mapListener;

    /**
     * Drawn only when an observation's timestamp lies within observationDisplayDuration of the
     * current time.
     */
    private List<Observation> observations;
    /**
     * Milliseconds, because displayAnnotations subtracts it from Date.getTime().
     */
    private long observationDisplayDuration;
    private List<Report> reports;
    /**
     * Null means road reports are drawn without type or visible-area checks.
     */
    private Report.ReportTypeSet reportTypeFilter;

    private ReportGestureListener reportGestureListener;
    /**
     * Zoom at the end of the last finished draw; -1 means no draw has finished, and updateForZoom
     * ignores zoom gestures until one has.
     */
    private float lastZoomLevel = -1.0f;
    /**
     * Set by every refreshOverlays call and cleared only after an actual redraw, so endBatch can
     * tell that a refresh was asked for during a batch.
     */
    private boolean refreshPending;
    /**
     * Count of open batches; redraws are deferred while it is above zero.
     */
    private int batchDepth;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the view, so
     * restoreMapTask runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Zoom to go back to when restoreMapTask runs; null means no zoom restore is waiting.
     */
    private Float restoreZoom;
    /**
     * Box captured in onSaveInstanceState or taken from restored state; onResume copies it into
     * pendingBoundingBox.
     */
    private BoundingBoxE6 savedBoundingBox;
    /**
     * Box to fit once a surface exists; a valid centerOn call clears it.
     */
    private BoundingBoxE6 pendingBoundingBox;
    /**
     * Center to apply once a surface exists; it is only replayed together with a positive
     * pendingZoom.
     */
    private MapLocation pendingLocation;
    /**
     * Zero means no zoom is pending.
     */
    private float pendingZoom;

    /**
     * Created lazily by getMapSettings or replaced from restored state.
     */
    private RouteradarMapSettings mapSettings;

    private int nextAnnotationId = 2; // annotation ids start at 2
    /**
     * Polyline ids count up from 0 within each draw.
     */
    private int nextPolylineId = 0;

    /**
     * Registers the view as its own surface listener and reads the theme preference, so theme
     * changes made later in preferences are not seen by this instance.
     */
    public RouteradarBaseMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMapSurfaceListener(this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        defaultTheme = sharedPrefs.getString("nl_elletec_routeradar_settings_generic_theme", "auto");
    }

    /**
     * Returns free bytes at path, preferring StatFs.getAvailableBytes found by reflection and
     * falling back to available blocks times block size, e.g. 1000 blocks of 4096 bytes give
     * 4,096,000. Returns 0 when StatFs cannot be created for the path.
     */
    private static long getFreeStorageBytes(String path) {
        StatFs statFs = null;
        Method method = null;
        try {
            statFs = new StatFs(path);
        } catch (IllegalArgumentException x) {
            Log.e("RouteradarBaseMapView", "SKMap: Exception when creating StatF ; message = " + x);
        }
        if (statFs != null) {
            try {
                // The lookup throws NoSuchMethodException where the method is absent; that is
                // logged and the block count fallback is used.
                method = statFs.getClass().getMethod("getAvailableBytes");
            } catch (NoSuchMethodException x) {
                Log.e("RouteradarBaseMapView", "SKMap: Exception at getAvailableMemorySize method = " + x.getMessage());
            }
            if (method != null) {
                try {
                    Log.d("RouteradarBaseMapView", "SKMap: Using new API for getAvailableMemorySize method");
                    // The boxed Long result is unboxed as the return value.
                    return (Long) method.invoke(statFs);
                } catch (IllegalAccessException e) {
                    // Both factors are cast to long before multiplying, since a result such as
                    // 2,000,000 blocks times 4096 bytes, i.e. 8,192,000,000, exceeds the int
                    // range.
                    return ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
                } catch (InvocationTargetException e) {
                    return ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
                }
            } else {
                return ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
            }
        }
        return 0;
    }

    /**
     * Picks the internal files directory when the data partition has at least 50 MiB (52,428,800
     * bytes) free, otherwise the external files directory when it has that much. Failing both, it
     * falls back to whichever directory exists regardless of space, and returns null when neither
     * exists.
     */
    public static String getStoragePath() {
        // Relies on the static application context having been set before this is called.
        Context context = RouteradarApplication.context;
        String path = null;
        long internalMemorySize = getFreeStorageBytes(Environment.getDataDirectory().getPath());
        if (internalMemorySize >= 50 * 1024 * 1024) {
            if (context.getFilesDir() != null) {
                path = context.getFilesDir().getPath();
            }
        } else if (context.getExternalFilesDir(null) != null) {
            long externalMemorySize = getFreeStorageBytes(context.getExternalFilesDir(null).toString());
            if (externalMemorySize >= 50 * 1024 * 1024) {
                path = context.getExternalFilesDir(null).toString();
            }
        }
        // Neither location had enough space, so internal storage is still preferred, then
        // external.
        if (path == null) {
            Log.w("RouteradarBaseMapView", "SKMap: There is not enough memory on any storage, but return internal memory");

            if (context.getFilesDir() != null) {
                path = context.getFilesDir().getPath();
            } else if (context.getExternalFilesDir(null) != null) {
                path = context.getExternalFilesDir(null).toString();
            }
        }
        return path;
    }

    /**
     * Runs r with redraws deferred; a refresh requested inside happens once when the batch ends,
     * and it also happens if r throws, because endBatch is in the finally block.
     */
    public void runWithoutRefresh(Runnable r) {
        synchronized (this) {
            beginBatch();
            try {
                r.run();
            } finally {
                endBatch();
            }
        }
    }

    /**
     * Each call must be paired with an endBatch call, or overlays stop being redrawn.
     */
    public void beginBatch() {
        batchDepth++;
    }

    /**
     * Extra calls at depth 0 do nothing. With a refresh pending, each end calls refreshOverlays,
     * but it only redraws once the depth reaches 0; e.g. at depth 2 the inner end leaves depth 1
     * and the flag set, and the outer end redraws.
     */
    public void endBatch() {
        if (batchDepth > 0) {
            batchDepth--;
            if (refreshPending) {
                refreshOverlays();
            }
        }
    }

    private boolean isBatching() {
        return batchDepth > 0;
    }

    /**
     * Each setter triggers a refresh; inside a batch, several setters cause a single redraw at the
     * end.
     */
    public void setReports(List<Report> reports) {
        this.reports = reports;
        refreshOverlays();
    }

    public void setReportTypeFilter(Report.ReportTypeSet reportTypeFilter) {
        this.reportTypeFilter = reportTypeFilter;
        refreshOverlays();
    }

    public void setObservations(List<Observation> observations) {
        this.observations = observations;
        refreshOverlays();
    }

    public void setObservationDisplayDuration(long observationDisplayDuration) {
        this.observationDisplayDuration = observationDisplayDuration;
        refreshOverlays();
    }

    /**
     * The flag is set before the batching check so that endBatch later knows a redraw is owed.
     */
    public void refreshOverlays() {
        refreshPending = true;
        if (isBatching()) {
            return;
        }

        redrawOverlays();
        refreshPending = false;
    }

    /**
     * Draws the current items with ids counted from the start again and removes ids from the last
     * draw that were not reused. For example, if the last draw used annotation ids 2 to 6 (counter
     * 7) and this one adds three, ids 2 to 4 are reused (counter 5) and ids 5 and 6 are deleted.
     */
    private void redrawOverlays() {
        int oldPolylineId = nextPolylineId;
        int oldAnnotationId = nextAnnotationId;

        // Resets both counters, so the new items take ids from the start.
        hideAnnotations();

        displayAnnotations();

        // Remove whatever the previous draw added beyond the ids used now.
        if (mapSurfaceView != null) {
            // Polyline ids from the last draw above the count used now are cleared.
            for (int i = nextPolylineId; i < oldPolylineId; i++) {
                mapSurfaceView.clearOverlay(i);
            }
            for (int i = nextAnnotationId; i < oldAnnotationId; i++) {
                mapSurfaceView.deleteAnnotation(i);
            }
        }
    }

    /**
     * The counters are reset only with a surface, but the zoom marker is reset in all cases, so
     * updateForZoom stays inactive after a draw without a surface.
     */
    private void hideAnnotations() {
        if (mapSurfaceView != null) {
            nextPolylineId = 0;
            nextAnnotationId = 2;
        } else {
            Log.e("RouteradarBaseMapView", "***** SKMAPSURFACEVIEW NULL (hideAnnotations)");
        }
        lastZoomLevel = -1.0f;
    }

    /**
     * Ids are handed out in sequence; without a surface nothing is added and the counter does not
     * move.
     */
    private void addAnnotation(SKAnnotation ann, SKAnimationSettings animation) {
        if (mapSurfaceView != null) {
            ann.setUniqueID(nextAnnotationId++);
            mapSurfaceView.addAnnotation(ann, animation);
        }
    }

    /**
     * Like addAnnotation, this overwrites the polyline's identifier with the next sequential id.
     */
    private void addPolyline(SegmentPolyline polyline) {
        if (mapSurfaceView != null) {
            polyline.setIdentifier(nextPolylineId++);
            mapSurfaceView.addPolyline(polyline);
        }
    }

    /**
     * Adds observation markers first, then report markers and average speed control polylines,
     * using the config for each type's minimum zoom. Without a surface it only logs.
     */
    private void displayAnnotations() {
        if (mapSurfaceView != null) {
            Context context = getContext();

            Config config = RouteradarApi.getInstance().config;

            // Zoom is read once and used for every report type threshold in this draw.
            float zoomLevel = getZoomLevel();

            // Display recent local observations.
            if (observations != null && !observations.isEmpty()) {
                // For example, with a 600,000 ms duration, only observations stamped within the
                // last ten minutes are drawn; those with no timestamp are skipped.
                long cutOff = new Date().getTime() - observationDisplayDuration;

                for (Observation observation : observations) {
                    Date time = observation.getTimestamp();
                    if (time != null && time.getTime() >= cutOff) {
                        ObservationMarker marker = ObservationMarker.createObservationAnnotation(context, observation);
                        if (marker != null) {
                            addAnnotation(marker, SKAnimationSettings.ANIMATION_NONE);
                        }
                    }
                }
            }

            // Display some reports.
            BoundingBoxE6 bb = getBoundingBox();
            // bb is the box currently visible, used below only when a type filter is set.
            if (reports != null && !reports.isEmpty()) {
                for (Report report : reports) {
                    ReportType type = report.getReportType();
                    // Reports outside the road types are skipped entirely, polylines included.
                    if (!type.isOrWithin(ReportType.Road)) {
                        continue;
                    }

                    // With a filter, the type must be compatible with it and the report must
                    // intersect the visible box; with no filter, every road report is drawn
                    // wherever it lies.
                    if (reportTypeFilter != null) {
                        if (!reportTypeFilter.containsCompatible(type)) continue;
                        if (!report.intersects(bb)) {
                            continue;
                        }
                    }

                    // A null marker still lets the polyline step below run.
                    ReportMarker marker = ReportMarker.createReportAnnotation(context, report, config);
                    if (marker != null) {
                        switch (type) {
                            case RoadJam:
                            case RoadSpeedcontrolMobile:
                            case RoadAverageSpeedcontrol:
                            case RoadSpeedcontrolFixed:
                            case RoadConstruction:
                            case RoadIncident:
                            case RoadRoadBlock:
                            case RoadDanger:
                                // For example, at zoom 10 with a configured minimum of 12 for the
                                // type, the marker is not added.
                                if (zoomLevel >= config.getMapIconMinZoomlevelReportType(type)) {
                                    addAnnotation(marker, SKAnimationSettings.ANIMATION_NONE);
                                }
                                break;
                            default:
                                // Skip any other markers, but do add any polylines.
                                break;
                        }
                    }

                    // Average speed control segments are drawn at any zoom level and whether or
                    // not a marker was added.
                    if (ReportType.RoadAverageSpeedcontrol == type) {
                        List<ReportSegment> segments = report.getSegments();
                        if (segments != null && !segments.isEmpty()) {
                            for (ReportSegment segment : segments) {
                                List<GeoPoint> lineString = segment.getGeoLineString();
                                if (lineString != null) {
                                    addPolyline(SegmentPolyline.createRoutePolyline(0, lineString, Color.BLUE));
                                }
                            }
                        }
                    }
                }
            }
            // Stored so that updateForZoom can tell when a later zoom crosses the threshold.
            lastZoomLevel = getZoomLevel();
        } else {
            Log.e("RouteradarBaseMapView", "***** SKMAPSURFACEVIEW NULL (displayAnnotations)");
        }
    }

    public void setMapListener(MapViewListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Redraws only when zoom crosses the RoadJam minimum zoom in either direction; e.g. with a
     * minimum of 12, going from 11.5 to 12.2 redraws, but going from 12.2 to 13 does not.
     */
    private void updateForZoom(float zoom) {
        if (lastZoomLevel < 0) {
            return;
        }

        // Only the RoadJam threshold is checked here, even though each report type has its own
        // minimum in displayAnnotations.
        int minZoom = RouteradarApi.getInstance().config.getMapIconMinZoomlevelReportType(ReportType.RoadJam);

        if (lastZoomLevel < minZoom) {
            if (zoom >= minZoom) {
                refreshOverlays();
            }
        } else {
            if (zoom < minZoom) {
                refreshOverlays();
            }
        }
    }

    public ReportGestureListener getOnReportGestureListener() {
        return reportGestureListener;
    }

    public void setOnReportGestureListener(ReportGestureListener reportGestureListener) {
        this.reportGestureListener = reportGestureListener;
    }

    /**
     * Centers the map at the given zoom now, or stores both as pending when there is no surface
     * yet.
     */
    public void centerOn(MapLocation mapLocation, float zoom) {
        // The negated comparison rejects zero, negative values and NaN; it clears a pending center
        // and zoom but leaves a pending box.
        if (mapLocation == null || !(zoom > 0)) {
            pendingLocation = null;
            pendingZoom = 0;
        } else {
            // A valid center replaces any box waiting to be fitted.
            pendingBoundingBox = null;

            if (mapSurfaceView != null) {
                SKCoordinate coordinate = new SKCoordinate(mapLocation.getLatitude(), mapLocation.getLongitude());
                SKCoordinateRegion currentRegion = new SKCoordinateRegion(coordinate, zoom);
                mapSurfaceView.changeMapVisibleRegion(currentRegion, false);
                pendingLocation = null;
                pendingZoom = 0;
            } else {
                pendingLocation = mapLocation;
                pendingZoom = zoom;
            }
        }
    }

    /**
     * Zoom values of zero or below are ignored; when stored as pending, the value does not clear a
     * pending center.
     */
    public void setZoom(float zoom) {
        if (zoom > 0) {
            if (mapSurfaceView != null) {
                mapSurfaceView.setZoom(zoom);
                pendingZoom = 0;
            } else {
                pendingZoom = zoom;
            }
        }
    }

    /**
     * Converts micro-degree integers to degrees, e.g. 52370000 becomes 52.37, with north-west as
     * the first corner and south-east as the second.
     */
    public static SKBoundingBox toSKBoundingBox(BoundingBoxE6 boundingBox) {
        return new SKBoundingBox(
                new SKCoordinate(boundingBox.getNorthE6() / 1E6, boundingBox.getWestE6() / 1E6),
                new SKCoordinate(boundingBox.getSouthE6() / 1E6, boundingBox.getEastE6() / 1E6)
        );
    }

    /**
     * Takes min and max of the two corners, so the result is north, east, south and west whatever
     * order the corners come in.
     */
    public static BoundingBoxE6 toBoundingBoxE6(SKBoundingBox boundingBox) {
        double topLeftLatitude = boundingBox.getTopLeft().getLatitude();
        double topLeftLongitude = boundingBox.getTopLeft().getLongitude();
        double bottomRightLatitude = boundingBox.getBottomRight().getLatitude();
        double bottomRightLongitude = boundingBox.getBottomRight().getLongitude();
        double north = Math.max(topLeftLatitude, bottomRightLatitude);
        double east = Math.max(topLeftLongitude, bottomRightLongitude);
        double south = Math.min(topLeftLatitude, bottomRightLatitude);
        double west = Math.min(topLeftLongitude, bottomRightLongitude);
        return new BoundingBoxE6(north, east, south, west);
    }

    /**
     * Without a surface the bearing request is only logged and is not kept as pending.
     */
    public void setMapOrientation(float deg) {
        if (mapSurfaceView != null) {
            mapSurfaceView.animateToBearing(deg, true, 0);
        } else {
            Log.e("RouteradarBaseMapView", "***** SKMAPSURFACEVIEW NULL (setMapOrientation)");
        }
    }

    /**
     * Returns 1.0 when no surface exists.
     */
    public float getZoomLevel() {
        if (mapSurfaceView != null) {
            return mapSurfaceView.getZoomLevel();
        } else {
            Log.e("RouteradarBaseMapView", "***** SKMAPSURFACEVIEW NULL (getZoomLevel)");
            return 1.0f;
        }
    }

    /**
     * Index 0 of the zoom limits is the minimum and index 1 the maximum; without a surface it
     * falls back to 1 and 19.
     */
    public float getMinZoomLevel() {
        if (mapSurfaceView != null) {
            SKMapSettings mapSettings = mapSurfaceView.getMapSettings();
            return mapSettings.getZoomLimits()[0];
        } else {
            return 1.0f;
        }
    }

    public float getMaxZoomLevel() {
        if (mapSurfaceView != null) {
            SKMapSettings mapSettings = mapSurfaceView.getMapSettings();
            return mapSettings.getZoomLimits()[1];
        } else {
            return 19.0f;
        }
    }

    /**
     * Fitting clears any pending center and zoom; a null box only clears the pending box.
     */
    public void fitToBoundingBox(BoundingBoxE6 boundingBox) {
        if (boundingBox != null) {
            pendingLocation = null;
            pendingZoom = 0;

            if (mapSurfaceView != null) {
                mapSurfaceView.fitBoundingBox(toSKBoundingBox(boundingBox), 0, 0, 0, 0);
                pendingBoundingBox = null;
            } else {
                pendingBoundingBox = boundingBox;
            }
        } else {
            pendingBoundingBox = null;
        }
    }

    /**
     * With a surface this is the live visible area; without one it is the pending box, which may
     * be null.
     */
    public BoundingBoxE6 getBoundingBox() {
        if (mapSurfaceView != null) {
            SKCoordinateRegion region = mapSurfaceView.getCurrentMapRegion();
            SKBoundingBox boundingBox = mapSurfaceView.getBoundingBoxForRegion(region);
            return toBoundingBoxE6(boundingBox);
        } else {
            return pendingBoundingBox;
        }
    }

    @Override
    public void onCompassSelected() {
    }

    @Override
    public void onCurrentPositionSelected() {
    }

    @Override
    public void onMapActionDown(SKScreenPoint point) {
    }

    @Override
    public void onMapActionUp(SKScreenPoint point) {
    }

    @Override
    public void onMapPOISelected(SKMapPOI poi) {
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion region) {
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion region) {
    }

    /**
     * Fires after any region change ends, so the listener is told of a move from both gestures and
     * camera calls.
     */
    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion region) {
        if (mapListener != null) {
            mapListener.onMapMoved();
        }
    }

    @Override
    public void onObjectSelected(int annotationId) {
    }

    @Override
    public void onDoubleTap(SKScreenPoint point) {
    }

    @Override
    public void onSingleTap(SKScreenPoint point) {
    }

    /**
     * Passes the current bearing from the surface to the listener.
     */
    @Override
    public void onRotateMap() {
        if (mapListener != null && mapSurfaceView != null) {
            float bearing = mapSurfaceView.getMapBearing();
            mapListener.onMapRotated(bearing);
        }
    }

    @Override
    public void onLongPress(SKScreenPoint point) {
    }

    @Override
    public void onInternetConnectionNeeded() {
    }

    /**
     * A pinch zoom turns heading and following off; the zoom is remembered for restoring only if
     * heading was on and following was enabled, e.g. ROUTE heading while following.
     */
    @Override
    public void onActionZoom() {
        // Disable follow heading on manual zooming
        scheduleMapReset(getMapSettings().getHeadingMode() != SKMapSettings.SKHeadingMode.NONE && getMapSettings().isFollowPositions());
        // Reads zoom from the surface directly; overlays are redrawn only if the RoadJam threshold
        // is crossed.
        updateForZoom(mapSurfaceView.getZoomLevel());
        if (mapListener != null) {
            mapListener.onMapZoomed();
        }
    }

    /**
     * Panning stops heading and following like zooming does, but does not redraw, so report
     * markers filtered by visible box are not updated here.
     */
    @Override
    public void onActionPan() {
        // Disable follow heading on manual panning
        scheduleMapReset(getMapSettings().getHeadingMode() != SKMapSettings.SKHeadingMode.NONE && getMapSettings().isFollowPositions());
        if (mapListener != null) {
            mapListener.onMapMoved();
        }
    }

    /**
     * Null goes back to the preference; the new theme takes effect at the next applyMapStyle.
     */
    public void setMapThemeOverride(String theme) {
        mapThemeOverride = theme;
    }

    /**
     * Returns true only when a different style was actually applied.
     */
    public boolean refreshMapStyle() {
        if (mapSurfaceView != null) {
            return applyMapStyle();
        } else {
            return false;
        }
    }

    public String getCurrentThemeSetting() {
        return currentTheme;
    }

    /**
     * Resolves the theme, then sets a style only when it differs from currentTheme and returns
     * true in that case. With no storage path nothing is changed.
     */
    private boolean applyMapStyle() {
        String resourcePath = getStoragePath();
        if (resourcePath != null) {
            String theme = mapThemeOverride == null ? defaultTheme : mapThemeOverride;
            if ("auto".equals(theme)) {
                Date now = new Date();
                // For example, at 14:00 with sunset at 20:00 and sunrise at 06:00 the next day,
                // sunset comes sooner (6 h against 16 h), so the theme is "day".
                long timeTillSunrise = RouteradarApi.getInstance().config.nextSunrise().getTime() - now.getTime();
                long timeTillSunset = RouteradarApi.getInstance().config.nextSunset().getTime() - now.getTime();
                // If both times are equal the result is "night".
                theme = timeTillSunset < timeTillSunrise ? "day" : "night";
            }

            // The same theme as last time leaves the style alone and returns false.
            if (currentTheme == null || !currentTheme.equals(theme)) {
                currentTheme = theme;

                // Builds e.g. "<storage>/SKMaps/daystyle/" and loads "daystyle.json" from there.
                resourcePath += '/' + "SKMaps/";
                SKMapViewStyle mapViewStyle;
                if ("day".equals(theme)) {
                    resourcePath += "daystyle/";
                    mapViewStyle = new SKMapViewStyle(resourcePath, "daystyle.json");
                } else {
                    resourcePath += "nightstyle/";
                    mapViewStyle = new SKMapViewStyle(resourcePath, "nightstyle.json");
                }

                mapSurfaceView.getMapSettings().setMapStyle(mapViewStyle);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs in a fixed order: take the surface, attach settings, apply style, show position, draw
     * overlays set earlier, replay pending camera requests, and finally tell the listener the map
     * is ready.
     */
    @Override
    public void onSurfaceCreated(SKMapViewHolder mapViewHolder) {
        mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView != null) {
            // Attaching pushes every stored setting into the new surface's settings.
            getMapSettings().attach(mapSurfaceView);
        }
        applyMapStyle();
        setCurrentPositionShown(true);
        // Draws reports and observations that were set before the surface existed.
        refreshOverlays();
        // Fitting clears the pending center and zoom, so the check below only sees them when no
        // box was pending.
        if (pendingBoundingBox != null) {
            fitToBoundingBox(pendingBoundingBox);
        }
        if (pendingLocation != null && pendingZoom > 0) {
            centerOn(pendingLocation, pendingZoom);
        } else if (pendingZoom > 0) {
            setZoom(pendingZoom);
        }
        // Notified last, so the listener sees a styled map with overlays and camera in place.
        if (mapListener != null) {
            mapListener.onMapReady(mapViewHolder);
        }
    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {
    }

    @Override
    public void onGLInitializationError(String message) {
    }

    @Override
    public void onBoundingBoxImageRendered(int id) {
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI poi) {
    }

    @Override
    public void onInternationalisationCalled(int result) {
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster cluster) {
    }

    @Override
    public void onTrafficInfoRefreshed() {
    }

    @Override
    public void onTrafficIncidentSelected(SKTrafficIncident incident) {
    }

    @Override
    public void onTrafficIncidentsClusterSelected(List<SKTrafficIncident> incidents) {
    }

    /**
     * Turns heading and following off and, when a restore zoom is known, schedules restoreMapTask
     * 15000 ms later. With no restore zoom, nothing is scheduled and heading stays off.
     */
    private void scheduleMapReset(boolean allowZoomReset) {
        getMapSettings().setHeadingMode(SKMapSettings.SKHeadingMode.NONE);
        getMapSettings().setFollowPositions(false);
        // The zoom is recorded only once per cycle, so later gestures keep the first value.
        if (allowZoomReset && restoreZoom == null) {
            restoreZoom = mapSurfaceView.getZoomLevel();
        }
        if (restoreZoom != null) {
            // Removing before posting means each new gesture restarts the 15 second wait.
            handler.removeCallbacks(restoreMapTask);
            handler.postDelayed(restoreMapTask, 15000);
        }
    }

    /**
     * Stops heading and following; a restore is only scheduled if a restore zoom was already
     * recorded.
     */
    public void resetMapNow() {
        scheduleMapReset(false);
    }

    /**
     * Cancels any scheduled restore and turns route heading and following back on, without
     * touching zoom.
     */
    public void restoreRouteHeading() {
        handler.removeCallbacks(restoreMapTask);

        getMapSettings().setHeadingMode(SKMapSettings.SKHeadingMode.ROUTE);
        getMapSettings().setFollowPositions(true);
    }

    /**
     * Goes through getMapSettings, so the value is stored even before a surface is attached.
     */
    public void setCurrentPositionShown(boolean positionShown) {
        getMapSettings().setPositionShown(positionShown);
    }

    /**
     * Only report markers reach the listener, and its boolean result is not used.
     */
    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        if (reportGestureListener != null && annotation instanceof ReportMarker) {
            ReportMarker marker = (ReportMarker) annotation;
            reportGestureListener.onReportSelected(marker.getReport());
        }
    }

    /**
     * Restores route heading first, then the recorded zoom, and clears it so the next gesture can
     * record a new one.
     */
    private final Runnable restoreMapTask = new Runnable() {
        @Override
        public void run() {
            restoreRouteHeading();
            if (restoreZoom != null) {
                setZoom(restoreZoom);
                restoreZoom = null;
            }
        }
    };

    /**
     * Re-reads the surface and reattaches settings after the holder resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView != null) {
            getMapSettings().attach(mapSurfaceView);
        }

        // The saved box becomes pending and is fitted the next time onSurfaceCreated runs.
        if (savedBoundingBox != null) {
            pendingBoundingBox = savedBoundingBox;
        }
    }

    /**
     * Clearing reports redraws the overlays without them, unless a batch is open.
     */
    @Override
    public void onPause() {
        // Drop the reports and redraw the overlays without them.
        setReports(null);

        // After detaching, surface settings changes no longer reach this object, but the stored
        // values are kept for the next attach.
        getMapSettings().detach();

        super.onPause();
    }

    /**
     * Saves the settings, which may be null when never requested, and the current visible box.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        RouteradarBaseMapState baseMapState = new RouteradarBaseMapState(parcelable);
        baseMapState.mapSettings = mapSettings;
        // The box is kept in the field as well, so a later onResume on this same instance sees it.
        baseMapState.boundingBox = savedBoundingBox  = getBoundingBox();
        return baseMapState;
    }

    /**
     * Restores settings and box only from this view's own state type; any other state goes
     * straight to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof RouteradarBaseMapState) {
            RouteradarBaseMapState baseMapState = (RouteradarBaseMapState) state;
            super.onRestoreInstanceState(baseMapState.getSuperState());
            mapSettings = baseMapState.mapSettings;
            savedBoundingBox = baseMapState.boundingBox;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Saved view state holding the map settings and visible box, each written as a presence byte
     * followed by the object.
     */
    public static class RouteradarBaseMapState extends BaseSavedState {
        protected RouteradarMapSettings mapSettings;
        protected BoundingBoxE6 boundingBox;

        public RouteradarBaseMapState(Parcelable parcelable) {
            super(parcelable);
        }

        private RouteradarBaseMapState(Parcel in) {
            super(in);
            readFromParcel(in);
        }

        /**
         * Reads in the same order as writeToParcel: a 0 byte means null, any other byte means an
         * object follows.
         */
        protected void readFromParcel(Parcel in) {
            mapSettings = Byte.valueOf((byte) 0).equals(in.readByte()) ? null : ((RouteradarMapSettings) in.readParcelable(RouteradarMapSettings.class.getClassLoader()));
            boundingBox = Byte.valueOf((byte) 0).equals(in.readByte()) ? null : ((BoundingBoxE6) in.readParcelable(BoundingBoxE6.class.getClassLoader()));
        }

        /**
         * Writes a 1 before a present object and a 0 for null, after the superclass state.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            if (mapSettings != null) {
                out.writeByte((byte) 1);
                out.writeParcelable(mapSettings, flags);
            } else {
                out.writeByte((byte) 0);
            }
            if (boundingBox != null) {
                out.writeByte((byte) 1);
                out.writeParcelable(boundingBox, flags);
            } else {
                out.writeByte((byte) 0);
            }
        }

        /**
         * Rebuilds state from a parcel through the private constructor.
         */
        public static final Creator<RouteradarBaseMapState> CREATOR = new Creator<RouteradarBaseMapState>() {
            @Override
            public RouteradarBaseMapState createFromParcel(Parcel in) {
                return new RouteradarBaseMapState(in);
            }

            @Override
            public RouteradarBaseMapState[] newArray(int size) {
                return new RouteradarBaseMapState[size];
            }
        };
    }

    /**
     * Receives the report behind a tapped report marker.
     */
    public interface ReportGestureListener {
        boolean onReportSelected(Report report);
    }

    /**
     * Creates default settings on first use, so callers always get a non-null object.
     */
    public RouteradarMapSettings getMapSettings() {
        if (mapSettings == null) {
            mapSettings = new RouteradarMapSettings();
        }
        return mapSettings;
    }

    /**
     * Keeps heading, traffic and gesture options that outlive any surface; setters update the
     * attached surface settings when present, and update() copies surface changes back.
     */
    public static class RouteradarMapSettings implements Parcelable, Observer {
        public static final Parcelable.Creator<RouteradarMapSettings> CREATOR = new Parcelable.Creator<RouteradarMapSettings>() {
            @Override
            public RouteradarMapSettings[] newArray(int size) {
                return new RouteradarMapSettings[size];
            }

            @Override
            public RouteradarMapSettings createFromParcel(Parcel p) {
                return new RouteradarMapSettings(p);
            }
        };

        /**
         * Bit values used to pack the seven boolean options into one int when parcelling.
         */
        private static int panningFlag = 1;
        private static int inertiaPanningFlag = 2;
        private static int zoomingFlag = 4;
        private static int inertiaZoomingFlag = 8;
        private static int rotationFlag = 16;
        private static int inertiaRotatingFlag = 32;
        private static int positionShownFlag = 64;

        /**
         * Both references are null while detached.
         */
        private SKMapSettings skMapSettings;
        private SKMapSurfaceView mapSurfaceView;
        
        SKMapDisplayMode displayMode = SKMapDisplayMode.MODE_2D;
        SKHeadingMode headingMode = SKHeadingMode.NONE; // rotation
        boolean followPositions = false; // whether or not we automatically scroll with the user's position
        SKTrafficMode trafficMode = SKTrafficMode.FLOW_ONLY;
        boolean panningEnabled = true;
        boolean inertiaPanningEnabled = false;
        boolean zoomingEnabled = true;
        boolean inertiaZoomingEnabled = false;
        boolean rotationEnabled = false;
        boolean inertiaRotatingEnabled = false;
        /**
         * Off by default; onSurfaceCreated turns it on.
         */
        boolean positionShown = false;

        public RouteradarMapSettings() {
        }

        private RouteradarMapSettings(Parcel p) {
            readFromParcel(p);
        }

        /**
         * A value equal to the stored one returns early, so nothing is pushed to the surface.
         */
        public void setDisplayMode(SKMapDisplayMode displayMode) {
            if (this.displayMode == displayMode) return;
            this.displayMode = displayMode;
            if (skMapSettings != null) {
                skMapSettings.setMapDisplayMode(this.displayMode);
            }
        }

        /**
         * 2D switches to 3D and any other mode switches to 2D; the mode now stored is returned.
         */
        public SKMapDisplayMode toggleDisplayMode() {
            SKMapDisplayMode newMode = this.displayMode == SKMapDisplayMode.MODE_2D ? SKMapDisplayMode.MODE_3D : SKMapDisplayMode.MODE_2D;
            setDisplayMode(newMode);
            return getDisplayMode();
        }

        public SKMapDisplayMode getDisplayMode() {
            return displayMode;
        }

        /**
         * Whether or not the map should move with the user's position.
         */
        public void setFollowPositions(boolean followPositions) {
            if (this.followPositions == followPositions) return;
            this.followPositions = followPositions;
            if (skMapSettings != null) {
                skMapSettings.setFollowPositions(this.followPositions);
            }
        }

        public boolean isFollowPositions() {
            return followPositions;
        }

        /**
         * Switching to NONE while attached also animates the map back to bearing 0.
         */
        public void setHeadingMode(SKHeadingMode headingMode) {
            if (this.headingMode == headingMode) return;
            this.headingMode = headingMode;
            if (skMapSettings != null) {
                skMapSettings.setHeadingMode(this.headingMode);
            }
            if (mapSurfaceView != null && headingMode == SKHeadingMode.NONE) {
                mapSurfaceView.animateToBearing(0, true, 0);
            }
        }

        public SKMapSettings.SKHeadingMode getHeadingMode() {
            return headingMode;
        }

        public void setTrafficMode(SKTrafficMode trafficMode) {
            if (this.trafficMode == trafficMode) return;
            this.trafficMode = trafficMode;
            if (skMapSettings != null) {
                skMapSettings.setTrafficMode(this.trafficMode);
            }
        }

        public void setPanningEnabled(boolean panningEnabled) {
            if (this.panningEnabled == panningEnabled) return;
            this.panningEnabled = panningEnabled;
            if (skMapSettings != null) {
                skMapSettings.setMapPanningEnabled(this.panningEnabled);
            }
        }

        public void setInertiaPanningEnabled(boolean inertiaPanningEnabled) {
            if (this.inertiaPanningEnabled == inertiaPanningEnabled) return;
            this.inertiaPanningEnabled = inertiaPanningEnabled;
            if (skMapSettings != null) {
                skMapSettings.setInertiaPanningEnabled(this.inertiaPanningEnabled);
            }
        }

        public void setZoomingEnabled(boolean zoomingEnabled) {
            if (this.zoomingEnabled == zoomingEnabled) return;
            this.zoomingEnabled = zoomingEnabled;
            if (skMapSettings != null) {
                skMapSettings.setMapZoomingEnabled(this.zoomingEnabled);
            }
        }

        public void setInertiaZoomingEnabled(boolean inertiaZoomingEnabled) {
            if (this.inertiaZoomingEnabled == inertiaZoomingEnabled) return;
            this.inertiaZoomingEnabled = inertiaZoomingEnabled;
            if (skMapSettings != null) {
                skMapSettings.setInertiaZoomingEnabled(this.inertiaZoomingEnabled);
            }
        }

        public void setRotationEnabled(boolean rotationEnabled) {
            if (this.rotationEnabled == rotationEnabled) return;
            this.rotationEnabled = rotationEnabled;
            if (skMapSettings != null) {
                skMapSettings.setMapRotationEnabled(this.rotationEnabled);
            }
        }

        public void setInertiaRotatingEnabled(boolean inertiaRotatingEnabled) {
            if (this.inertiaRotatingEnabled == inertiaRotatingEnabled) return;
            this.inertiaRotatingEnabled = inertiaRotatingEnabled;
            if (skMapSettings != null) {
                skMapSettings.setInertiaRotatingEnabled(this.inertiaRotatingEnabled);
            }
        }

        public void setPositionShown(boolean positionShown) {
            if (this.positionShown == positionShown) return;
            this.positionShown = positionShown;
            if (skMapSettings != null) {
                skMapSettings.setCurrentPositionShown(this.positionShown);
            }
        }

        /**
         * Detaches from any earlier surface first so that its settings stop notifying this object,
         * then pushes every stored value and registers as observer last.
         */
        protected void attach(SKMapSurfaceView mapSurfaceView) {
            detach();

            this.mapSurfaceView = mapSurfaceView;
            this.skMapSettings = mapSurfaceView.getMapSettings();

            skMapSettings.setMapDisplayMode(displayMode);
            skMapSettings.setHeadingMode(headingMode);
            skMapSettings.setFollowPositions(followPositions);
            skMapSettings.setTrafficMode(trafficMode);
            skMapSettings.setMapPanningEnabled(panningEnabled);
            skMapSettings.setInertiaPanningEnabled(inertiaPanningEnabled);
            skMapSettings.setMapZoomingEnabled(zoomingEnabled);
            skMapSettings.setInertiaZoomingEnabled(inertiaZoomingEnabled);
            skMapSettings.setMapRotationEnabled(rotationEnabled);
            skMapSettings.setInertiaRotatingEnabled(inertiaRotatingEnabled);
            skMapSettings.setCurrentPositionShown(positionShown);

            skMapSettings.addObserver(this);
        }

        /**
         * Removes the observer and drops both references; safe to call when already detached
         * because of the null check.
         */
        protected void detach() {
            if (skMapSettings != null) {
                skMapSettings.deleteObserver(this);
                skMapSettings = null;
            }
            mapSurfaceView = null;
        }

        /**
         * Must read fields in the exact order writeToParcel writes them: display, heading, follow
         * byte, traffic, then the flag int.
         */
        protected void readFromParcel(Parcel p) {
            this.displayMode = (SKMapSettings.SKMapDisplayMode) p.readSerializable();
            this.headingMode = (SKMapSettings.SKHeadingMode) p.readSerializable();
            this.followPositions = p.readByte() != 0;
            this.trafficMode = (SKTrafficMode) p.readSerializable();
            
            // For example, flags 5 (1 plus 4) means panning and zooming are enabled and every
            // other option is off.
            int flags = p.readInt();
            this.panningEnabled = 0 != (flags & panningFlag);
            this.inertiaPanningEnabled = 0 != (flags & inertiaPanningFlag);
            this.zoomingEnabled = 0 != (flags & zoomingFlag);
            this.inertiaZoomingEnabled = 0 != (flags & inertiaZoomingFlag);
            this.rotationEnabled = 0 != (flags & rotationFlag);
            this.inertiaRotatingEnabled = 0 != (flags & inertiaRotatingFlag);
            this.positionShown = 0 != (flags & positionShownFlag);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The incoming flags argument is not used; the same variable is reused to build the bit
         * mask of the boolean options.
         */
        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeSerializable(displayMode);
            p.writeSerializable(headingMode);
            p.writeByte((byte) (followPositions ? 1 : 0));
            p.writeSerializable(trafficMode);
            flags = 0;
            if (panningEnabled) {
                flags |= panningFlag;
            }
            if (inertiaPanningEnabled) {
                flags |= inertiaPanningFlag;
            }
            if (zoomingEnabled) {
                flags |= zoomingFlag;
            }
            if (inertiaZoomingEnabled) {
                flags |= inertiaZoomingFlag;
            }
            if (this.rotationEnabled) {
                flags |= rotationFlag;
            }
            if (inertiaRotatingEnabled) {
                flags |= inertiaRotatingFlag;
            }
            if (positionShown) {
                flags |= positionShownFlag;
            }
            p.writeInt(flags);
        }

        /**
         * Copies a changed surface setting into the stored value, chosen by the property name
         * passed as data.
         */
        @Override
        public void update(Observable map, Object data) {
            // Only notifications from the currently attached settings with non-null data are
            // handled; unknown names fall through the switch.
            if (map == skMapSettings && data != null) {
                String key = (String) data;
                switch (key) {
                    case "mapDisplayMode":
                        // The setter's equality check means a value that already matches is
                        // ignored, and a new one is stored and set back on the surface with the
                        // same value.
                        setDisplayMode(skMapSettings.getMapDisplayMode());
                        break;
                    case "headingMode":
                        setHeadingMode(skMapSettings.getHeadingMode());
                        break;
                    case "followPositions":
                        setFollowPositions(skMapSettings.isFollowPositions());
                        break;
                    case "trafficMode":
                        setTrafficMode(skMapSettings.getTrafficMode());
                        break;
                    case "mapPanningEnabled":
                        setPanningEnabled(skMapSettings.isMapPanningEnabled());
                        break;
                    case "inertiaPanningEnabled":
                        setInertiaPanningEnabled(skMapSettings.isInertiaPanningEnabled());
                        break;
                    case "mapZoomingEnabled":
                        setZoomingEnabled(skMapSettings.isMapZoomingEnabled());
                        break;
                    case "inertiaZoomingEnabled":
                        setInertiaZoomingEnabled(skMapSettings.isInertiaZoomingEnabled());
                        break;
                    case "mapRotationEnabled":
                        setRotationEnabled(skMapSettings.isMapRotationEnabled());
                        break;
                    case "inertiaRotatingEnabled":
                        setInertiaRotatingEnabled(skMapSettings.isInertiaRotatingEnabled());
                        break;
                    case "currentPositionShown":
                        setPositionShown(skMapSettings.isCurrentPositionShown());
                        break;
                }
            }
        }
    }
}
