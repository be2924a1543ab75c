/*
 * Pairs a traffic class with a distance for one section of traffic data.
 */
package com.zentatec.ngx.map.traffic;

import com.zentatec.ngx.routing.SKRouteManager.SKTrafficClass;

public class SKTrafficSection {
    private float distance;
    private SKTrafficClass trafficClass;

    /**
     * The raw class id is converted once, through SKTrafficClass.forInt. setTrafficClass later
     * takes the enum value directly, with no lookup.
     */
    public SKTrafficSection(int trafficClass, float distance) {
        this.trafficClass = SKTrafficClass.forInt(trafficClass);
        this.distance = distance;
    }

    public SKTrafficClass getTrafficClass() {
        return this.trafficClass;
    }

    public void setTrafficClass(SKTrafficClass trafficClass) {
        this.trafficClass = trafficClass;
    }

    public float getDistance() {
        return this.distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        // Prints the enum constant's name followed by the float distance.
        return "SKTrafficSection [trafficClass=" + this.trafficClass + ", distance=" + this.distance + "]";
    }
}
