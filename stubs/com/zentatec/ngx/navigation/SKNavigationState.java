// Stand-in for the map SDK com.zentatec.ngx: the state of a navigation at one position. The
// stand-in has no street data: names, exit, speed limit and advice image stay empty, and the only
// advice is the next point of the route.
package com.zentatec.ngx.navigation;

public class SKNavigationState {

    public enum SKStreetType {
    }

    private final double currentSpeed;
    private final int timeToDestination;
    private final double distanceToDestination;
    private final double distanceToAdvice;
    private final boolean lastAdvice;

    SKNavigationState(double currentSpeed, int timeToDestination, double distanceToDestination, double distanceToAdvice, boolean lastAdvice) {
        this.currentSpeed = currentSpeed;
        this.timeToDestination = timeToDestination;
        this.distanceToDestination = distanceToDestination;
        this.distanceToAdvice = distanceToAdvice;
        this.lastAdvice = lastAdvice;
    }

    public String getCurrentAdviceCurrentStreetName() {
        return null;
    }

    /**
     * In m/s.
     */
    public double getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * In m/s; 0 when unknown.
     */
    public double getCurrentSpeedLimit() {
        return 0;
    }

    /**
     * In seconds.
     */
    public int getCurrentAdviceTimeToDestination() {
        return timeToDestination;
    }

    /**
     * In metres.
     */
    public double getDistanceToDestination() {
        return distanceToDestination;
    }

    public String getCurrentAdviceExitNumber() {
        return null;
    }

    public String getCurrentAdviceNextStreetName() {
        return null;
    }

    public SKStreetType getCurrentAdviceNextOsmStreetType() {
        return null;
    }

    /**
     * In metres.
     */
    public double getCurrentAdviceDistanceToAdvice() {
        return distanceToAdvice;
    }

    public String getCurrentAdviceVisualAdviceFile() {
        return null;
    }

    public boolean isLastAdvice() {
        return lastAdvice;
    }
}
