/*
 * Describes one traffic update: its category plus three durations, an old and a new one for the
 * current route and one for a new route. Values are set only in the constructor and read through
 * getters. The class has no setters.
 */
package com.zentatec.ngx.map.traffic;

public class SKTrafficUpdateData {
    private int durationOfNewRoute;
    private int newDurationOfCurrentRoute;
    private int oldDurationOfCurrentRoute;
    private SKTrafficUpdateType type;

    /**
     * Categories use the consecutive values 0 to 5, in declaration order.
     */
    public enum SKTrafficUpdateType {
        ETA_CHANGED_NO_ALTERNATIVE(0),
        ETA_CHANGED_BETTER_ALTERNATIVE(1),
        ETA_UNCHANGED_BETTER_ALTERNATIVE(2),
        BLOCKAGE_FOUND_NO_ALTERNATIVE(3),
        BLOCKAGE_FOUND_BETTER_ALTERNATIVE(4),
        LOST_TRAFFIC_INFO(5);
        
        private int value;

        private SKTrafficUpdateType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        /**
         * Searches values() linearly. forInt(3) returns BLOCKAGE_FOUND_NO_ALTERNATIVE, while any
         * value outside 0 to 5, such as -1 or 6, throws IllegalArgumentException.
         */
        public static SKTrafficUpdateType forInt(int value) {
            SKTrafficUpdateType[] types = values();
            int count = types.length;
            int index = 0;
            while (index < count) {
                SKTrafficUpdateType updateType = types[index];
                if (updateType.getValue() != value) {
                    index++;
                } else {
                    return updateType;
                }
            }
            throw new IllegalArgumentException("Invalid SKTrafficUpdateType id : " + value);
        }
    }

    /**
     * Takes the enum itself, so a caller holding a raw id must convert it with forInt first. The
     * parameter names give durations in seconds, and no value is range-checked.
     */
    public SKTrafficUpdateData(SKTrafficUpdateType type, int oldDurationOfCurrentRouteInSeconds, int newDurationOfCurrentRouteInSeconds, int durationOfNewRouteInSeconds) {
        this.type = type;
        this.oldDurationOfCurrentRoute = oldDurationOfCurrentRouteInSeconds;
        this.newDurationOfCurrentRoute = newDurationOfCurrentRouteInSeconds;
        this.durationOfNewRoute = durationOfNewRouteInSeconds;
    }

    public SKTrafficUpdateType getType() {
        return this.type;
    }

    public int getOldDurationOfCurrentRoute() {
        return this.oldDurationOfCurrentRoute;
    }

    public int getNewDurationOfCurrentRoute() {
        return this.newDurationOfCurrentRoute;
    }

    public int getDurationOfNewRoute() {
        return this.durationOfNewRoute;
    }

    @Override
    public String toString() {
        // Lists the type and the three durations, in the order they are declared.
        return "SKTrafficUpdateData [type=" + this.type + ", oldDurationOfCurrentRoute=" + this.oldDurationOfCurrentRoute + ", newDurationOfCurrentRoute=" + this.newDurationOfCurrentRoute + ", durationOfNewRoute=" + this.durationOfNewRoute + "]";
    }
}
