// Stand-in for the map SDK com.zentatec.ngx: takes in the position fixes of the app and passes
// each on to the navigation.
package com.zentatec.ngx.positioner;

import com.zentatec.ngx.navigation.SKNavigationManager;

public class SKPositionerManager {

    private static final SKPositionerManager instance = new SKPositionerManager();

    private SKPosition currentPosition;

    public static SKPositionerManager getInstance() {
        return instance;
    }

    public void reportNewGPSPosition(SKPosition position) {
        currentPosition = position;
        SKNavigationManager.getInstance().onNewPosition(position);
    }

    /**
     * The last reported fix, or null.
     */
    public SKPosition getCurrentGPSPosition() {
        return currentPosition;
    }
}
