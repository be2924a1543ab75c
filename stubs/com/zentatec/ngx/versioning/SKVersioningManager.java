// Stand-in for the map SDK com.zentatec.ngx: the version of the installed maps. The stand-in
// starts at the version of the maps it comes with and looks for no newer one itself.
package com.zentatec.ngx.versioning;

public class SKVersioningManager {

    private static final int BUNDLED_MAP_VERSION = 20161201;

    private static final SKVersioningManager instance = new SKVersioningManager();

    private SKMapVersioningListener mapUpdateListener;
    private int localMapVersion = BUNDLED_MAP_VERSION;

    public static SKVersioningManager getInstance() {
        return instance;
    }

    public void setMapUpdateListener(SKMapVersioningListener mapUpdateListener) {
        this.mapUpdateListener = mapUpdateListener;
    }

    public int getLocalMapVersion() {
        return localMapVersion;
    }

    /**
     * Takes the version as the local one (the packages are then downloaded anew); versions below
     * 1 are refused.
     */
    public boolean updateMapsVersion(int newVersion) {
        if (newVersion < 1) {
            return false;
        }
        localMapVersion = newVersion;
        if (null != mapUpdateListener) {
            mapUpdateListener.onMapVersionSet(newVersion);
        }
        return true;
    }
}
