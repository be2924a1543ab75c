// Stand-in for the map SDK com.zentatec.ngx: the map surface. It draws nothing; it keeps the
// region (centre, zoom, bearing), the annotations and lines, projects with web Mercator on the
// view's size, and turns a drag into a pan and a tap into a selected annotation.
package com.zentatec.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zentatec.ngx.SKCoordinate;

import java.util.LinkedHashMap;
import java.util.Map;

public class SKMapSurfaceView extends View {

    public static boolean preserveGLContext = true;

    private static final int TILE_SIZE = 256;

    private final SKMapViewHolder holder;
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<Integer, SKAnnotation>();
    private final Map<Integer, SKPolyline> polylines = new LinkedHashMap<Integer, SKPolyline>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;

    // the Netherlands
    private SKCoordinate center = new SKCoordinate(52.1326, 5.2913);
    private float zoomLevel = 7.0f;
    private float bearing;

    private float lastX;
    private float lastY;
    private boolean panning;

    SKMapSurfaceView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public float getMapBearing() {
        return bearing;
    }

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animationSettings) {
        annotations.put(annotation.uniqueID, annotation);
    }

    public void deleteAnnotation(int id) {
        annotations.remove(id);
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.put(polyline.identifier, polyline);
    }

    public void clearOverlay(int id) {
        polylines.remove(id);
    }

    public void changeMapVisibleRegion(SKCoordinateRegion region, boolean animate) {
        center = region.center;
        zoomLevel = clampZoom(region.zoomLevel);
        regionChanged();
    }

    public void setZoom(float zoom) {
        zoomLevel = clampZoom(zoom);
        regionChanged();
    }

    public void animateToBearing(float bearing, boolean animate, int duration) {
        this.bearing = ((bearing % 360) + 360) % 360;
    }

    /**
     * Centres the box and takes the highest zoom at which it fits inside the padded view.
     */
    public void fitBoundingBox(SKBoundingBox boundingBox, int left, int top, int right, int bottom) {
        double x1 = toX(boundingBox.getTopLeft().getLongitude());
        double y1 = toY(boundingBox.getTopLeft().getLatitude());
        double x2 = toX(boundingBox.getBottomRight().getLongitude());
        double y2 = toY(boundingBox.getBottomRight().getLatitude());
        double width = Math.max(1, viewWidth() - left - right);
        double height = Math.max(1, viewHeight() - top - bottom);
        double scale = Math.min(width / Math.max(Math.abs(x2 - x1), 1e-9), height / Math.max(Math.abs(y2 - y1), 1e-9));

        center = toCoordinate((x1 + x2) / 2, (y1 + y2) / 2);
        zoomLevel = clampZoom((float) (Math.log(scale / TILE_SIZE) / Math.log(2)));
        regionChanged();
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(center, zoomLevel);
    }

    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        double world = TILE_SIZE * Math.pow(2, region.zoomLevel);
        double x = toX(region.center.getLongitude());
        double y = toY(region.center.getLatitude());
        double dx = viewWidth() / 2.0 / world;
        double dy = viewHeight() / 2.0 / world;
        return new SKBoundingBox(toCoordinate(x - dx, y - dy), toCoordinate(x + dx, y + dy));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final SKMapSurfaceListener listener = holder.mapSurfaceListener;
        if (null == listener) {
            return super.onTouchEvent(event);
        }

        SKScreenPoint point = new SKScreenPoint(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                panning = false;
                listener.onMapActionDown(point);
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (!mapSettings.isMapPanningEnabled() || (!panning && Math.hypot(dx, dy) < touchSlop)) {
                    return true;
                }
                if (!panning) {
                    panning = true;
                    listener.onMapRegionChangeStarted(getCurrentMapRegion());
                }
                double world = TILE_SIZE * Math.pow(2, zoomLevel);
                center = toCoordinate(toX(center.getLongitude()) - dx / world, toY(center.getLatitude()) - dy / world);
                lastX = event.getX();
                lastY = event.getY();
                listener.onActionPan();
                listener.onMapRegionChanged(getCurrentMapRegion());
                return true;

            case MotionEvent.ACTION_UP:
                listener.onMapActionUp(point);
                if (panning) {
                    listener.onMapRegionChangeEnded(getCurrentMapRegion());
                } else {
                    SKAnnotation annotation = annotationAt(event.getX(), event.getY());
                    if (null != annotation) {
                        listener.onAnnotationSelected(annotation);
                    } else {
                        listener.onSingleTap(point);
                    }
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The nearest annotation shown at this zoom level within 24 dp of the point, or null.
     */
    private SKAnnotation annotationAt(float x, float y) {
        double world = TILE_SIZE * Math.pow(2, zoomLevel);
        double centerX = toX(center.getLongitude());
        double centerY = toY(center.getLatitude());
        double best = 24 * getResources().getDisplayMetrics().density;
        SKAnnotation nearest = null;
        for (SKAnnotation annotation : annotations.values()) {
            if (null == annotation.location || zoomLevel < annotation.minimumZoomLevel) {
                continue;
            }
            double ax = viewWidth() / 2.0 + (toX(annotation.location.getLongitude()) - centerX) * world;
            double ay = viewHeight() / 2.0 + (toY(annotation.location.getLatitude()) - centerY) * world;
            double distance = Math.hypot(ax - x, ay - y);
            if (distance <= best) {
                best = distance;
                nearest = annotation;
            }
        }
        return nearest;
    }

    private void regionChanged() {
        final SKCoordinateRegion region = getCurrentMapRegion();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != holder.mapSurfaceListener) {
                    holder.mapSurfaceListener.onMapRegionChangeEnded(region);
                }
            }
        });
    }

    private float clampZoom(float zoom) {
        float[] limits = mapSettings.getZoomLimits();
        return Math.max(limits[0], Math.min(limits[1], zoom));
    }

    // before layout the view is taken as large as the screen
    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    // web Mercator, the world as a unit square with north-west at 0,0

    private static double toX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static SKCoordinate toCoordinate(double x, double y) {
        x = Math.max(0.0, Math.min(1.0, x));
        y = Math.max(0.0, Math.min(1.0, y));
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI))) - 90.0;
        return new SKCoordinate(latitude, x * 360.0 - 180.0);
    }
}
