/*
 * Callback contract for map surface events. These cover touch gestures, compass and position taps,
 * and selection of annotations, POIs, clusters, objects and traffic incidents. They also cover
 * region changes, rendering results, screenshots and initialization errors. The interface declares
 * no default methods, so an implementer must supply every one of them.
 */
package com.zentatec.ngx.map;

import android.graphics.Bitmap;

import com.zentatec.ngx.map.traffic.SKTrafficIncident;

import java.util.List;

public interface SKMapSurfaceListener {
    void onActionPan();

    void onActionZoom();

    void onAnnotationSelected(SKAnnotation annotation);

    void onBoundingBoxImageRendered(int id);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onCustomPOISelected(SKMapCustomPOI customPoi);

    void onDoubleTap(SKScreenPoint point);

    void onGLInitializationError(String errorMessage);

    void onInternationalisationCalled(int result);

    void onInternetConnectionNeeded();

    void onLongPress(SKScreenPoint point);

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onMapPOISelected(SKMapPOI mapPoi);

    /**
     * The three region callbacks each receive the region as an SKCoordinateRegion.
     */
    void onMapRegionChangeEnded(SKCoordinateRegion region);

    void onMapRegionChangeStarted(SKCoordinateRegion region);

    void onMapRegionChanged(SKCoordinateRegion region);

    void onObjectSelected(int objectId);

    void onPOIClusterSelected(SKPOICluster poiCluster);

    void onRotateMap();

    void onScreenshotReady(Bitmap bitmap);

    void onSingleTap(SKScreenPoint point);

    void onSurfaceCreated(SKMapViewHolder mapViewHolder);

    void onTrafficIncidentSelected(SKTrafficIncident trafficIncident);

    void onTrafficIncidentsClusterSelected(List<SKTrafficIncident> incidents);

    void onTrafficInfoRefreshed();
}
