// Stand-in for the map SDK com.zentatec.ngx: the settings of one map surface. Each setter that
// changes a value tells the observers, passing the setting's key.
package com.zentatec.ngx.map;

import java.util.Observable;

public class SKMapSettings extends Observable {

    public enum SKMapDisplayMode {
        MODE_2D,
        MODE_3D
    }

    public enum SKHeadingMode {
        NONE,
        ROUTE
    }

    public enum SKTrafficMode {
        DISABLED,
        FLOW_ONLY
    }

    private final float[] zoomLimits = {1.0f, 19.0f};
    private SKMapViewStyle mapStyle;
    private SKMapDisplayMode mapDisplayMode = SKMapDisplayMode.MODE_2D;
    private SKHeadingMode headingMode = SKHeadingMode.NONE;
    private boolean followPositions;
    private SKTrafficMode trafficMode = SKTrafficMode.DISABLED;
    private boolean mapPanningEnabled = true;
    private boolean inertiaPanningEnabled = true;
    private boolean mapZoomingEnabled = true;
    private boolean inertiaZoomingEnabled = true;
    private boolean mapRotationEnabled = true;
    private boolean inertiaRotatingEnabled = true;
    private boolean currentPositionShown;

    private void changed(boolean changed, String key) {
        if (changed) {
            setChanged();
            notifyObservers(key);
        }
    }

    /**
     * Minimum and maximum zoom level.
     */
    public float[] getZoomLimits() {
        return zoomLimits;
    }

    public void setMapStyle(SKMapViewStyle mapStyle) {
        this.mapStyle = mapStyle;
    }

    public SKMapDisplayMode getMapDisplayMode() {
        return mapDisplayMode;
    }

    public void setMapDisplayMode(SKMapDisplayMode mapDisplayMode) {
        boolean changed = this.mapDisplayMode != mapDisplayMode;
        this.mapDisplayMode = mapDisplayMode;
        changed(changed, "mapDisplayMode");
    }

    public SKHeadingMode getHeadingMode() {
        return headingMode;
    }

    public void setHeadingMode(SKHeadingMode headingMode) {
        boolean changed = this.headingMode != headingMode;
        this.headingMode = headingMode;
        changed(changed, "headingMode");
    }

    public boolean isFollowPositions() {
        return followPositions;
    }

    public void setFollowPositions(boolean followPositions) {
        boolean changed = this.followPositions != followPositions;
        this.followPositions = followPositions;
        changed(changed, "followPositions");
    }

    public SKTrafficMode getTrafficMode() {
        return trafficMode;
    }

    public void setTrafficMode(SKTrafficMode trafficMode) {
        boolean changed = this.trafficMode != trafficMode;
        this.trafficMode = trafficMode;
        changed(changed, "trafficMode");
    }

    public boolean isMapPanningEnabled() {
        return mapPanningEnabled;
    }

    public void setMapPanningEnabled(boolean mapPanningEnabled) {
        boolean changed = this.mapPanningEnabled != mapPanningEnabled;
        this.mapPanningEnabled = mapPanningEnabled;
        changed(changed, "mapPanningEnabled");
    }

    public boolean isInertiaPanningEnabled() {
        return inertiaPanningEnabled;
    }

    public void setInertiaPanningEnabled(boolean inertiaPanningEnabled) {
        boolean changed = this.inertiaPanningEnabled != inertiaPanningEnabled;
        this.inertiaPanningEnabled = inertiaPanningEnabled;
        changed(changed, "inertiaPanningEnabled");
    }

    public boolean isMapZoomingEnabled() {
        return mapZoomingEnabled;
    }

    public void setMapZoomingEnabled(boolean mapZoomingEnabled) {
        boolean changed = this.mapZoomingEnabled != mapZoomingEnabled;
        this.mapZoomingEnabled = mapZoomingEnabled;
        changed(changed, "mapZoomingEnabled");
    }

    public boolean isInertiaZoomingEnabled() {
        return inertiaZoomingEnabled;
    }

    public void setInertiaZoomingEnabled(boolean inertiaZoomingEnabled) {
        boolean changed = this.inertiaZoomingEnabled != inertiaZoomingEnabled;
        this.inertiaZoomingEnabled = inertiaZoomingEnabled;
        changed(changed, "inertiaZoomingEnabled");
    }

    public boolean isMapRotationEnabled() {
        return mapRotationEnabled;
    }

    public void setMapRotationEnabled(boolean mapRotationEnabled) {
        boolean changed = this.mapRotationEnabled != mapRotationEnabled;
        this.mapRotationEnabled = mapRotationEnabled;
        changed(changed, "mapRotationEnabled");
    }

    public boolean isInertiaRotatingEnabled() {
        return inertiaRotatingEnabled;
    }

    public void setInertiaRotatingEnabled(boolean inertiaRotatingEnabled) {
        boolean changed = this.inertiaRotatingEnabled != inertiaRotatingEnabled;
        this.inertiaRotatingEnabled = inertiaRotatingEnabled;
        changed(changed, "inertiaRotatingEnabled");
    }

    public boolean isCurrentPositionShown() {
        return currentPositionShown;
    }

    public void setCurrentPositionShown(boolean currentPositionShown) {
        boolean changed = this.currentPositionShown != currentPositionShown;
        this.currentPositionShown = currentPositionShown;
        changed(changed, "currentPositionShown");
    }
}
