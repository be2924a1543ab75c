/*
 * Holds one traffic incident: its id, category, severity, location, delay, span, distances,
 * description, road name and closed flag. The constructor turns the raw category id into an
 * SKIncidentType through forInt. It also builds an SKCoordinate from the separate longitude and
 * latitude. After construction, every field can be replaced through its setter.
 */
package com.zentatec.ngx.map.traffic;

import com.zentatec.ngx.SKCoordinate;

public class SKTrafficIncident {
    private int delay;
    private String description;
    private int distanceInMeters;
    private int distanceInSeconds;
    private int id;
    private SKCoordinate coordinate;
    private String roadName;
    private int severity;
    private int span;
    private boolean closed;
    private SKIncidentType type;

    /**
     * Each category value is a distinct power of two, from 1 to 64.
     */
    public enum SKIncidentType {
        UNDEFINED(1),
        INCIDENT(2),
        CONSTRUCTION(4),
        EVENT(8),
        FLOW(16),
        WEATHER(32),
        POLICE(64);
        
        private int value;

        private SKIncidentType(int val) {
            this.value = val;
        }

        /**
         * Matches exact values only. forInt(4) returns CONSTRUCTION, while a combined value such
         * as 6, or any value not listed, throws IllegalArgumentException.
         */
        public static SKIncidentType forInt(int incidentId) {
            SKIncidentType[] types = values();
            int count = types.length;
            int index = 0;
            while (index < count) {
                SKIncidentType type = types[index];
                if (type.getValue() != incidentId) {
                    index++;
                } else {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid SKIncidentType id : " + incidentId);
        }

        public final int getValue() {
            return this.value;
        }
    }

    /**
     * The parameters arrive as longitude then latitude, but SKCoordinate is built with latitude
     * first. An unknown incidentId throws here, so no incident object is created with an invalid
     * type.
     */
    public SKTrafficIncident(int id, int incidentId, int severity, double longitude, double latitude, int delay, int span, int distanceInMeters, int distanceInSeconds, String description, String roadName, boolean closed) {
        this.id = id;
        this.type = SKIncidentType.forInt(incidentId);
        this.severity = severity;
        this.coordinate = new SKCoordinate(latitude, longitude);
        this.delay = delay;
        this.span = span;
        this.distanceInMeters = distanceInMeters;
        this.distanceInSeconds = distanceInSeconds;
        this.description = description;
        this.roadName = roadName;
        this.closed = closed;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SKIncidentType getType() {
        return this.type;
    }

    /**
     * Unlike the constructor, this setter does no lookup and accepts any value, including null.
     */
    public void setType(SKIncidentType type) {
        this.type = type;
    }

    public int getSeverity() {
        return this.severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public SKCoordinate getCoordinate() {
        return this.coordinate;
    }

    /**
     * toString reads longitude and latitude from this field, so it must not be null when toString
     * runs.
     */
    public void setCoordinate(SKCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDelay() {
        return this.delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getSpan() {
        return this.span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public int getDistanceInMeters() {
        return this.distanceInMeters;
    }

    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public int getDistanceInSeconds() {
        return this.distanceInSeconds;
    }

    public void setDistanceInSeconds(int distanceInSeconds) {
        this.distanceInSeconds = distanceInSeconds;
    }

    public String getRoadName() {
        return this.roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public String toString() {
        // Prints longitude before latitude, following the constructor's parameter order rather
        // than the SKCoordinate argument order.
        return "SKTrafficIncident [id=" + this.id + ", type=" + this.type + ", severity=" + this.severity + ", longitude=" + this.coordinate.getLongitude() + ", latitude=" + this.coordinate.getLatitude() + ", delay=" + this.delay + ", span=" + this.span + ", distanceInMeters=" + this.distanceInMeters + ", distanceInSeconds=" + this.distanceInSeconds + ", description=" + this.description + ", roadName=" + this.roadName + ", closed=" + this.closed + "]";
    }
}
