/*
 * Java front for native traffic routines. Loading the class loads the ngnative library, and both
 * public methods pass their string straight to native code.
 */
package com.zentatec.ngx.map.traffic;

import com.zentatec.ngx.map.SKMapSurfaceView;

public class SKTrafficManager {
    static {
        System.loadLibrary("ngnative");
    }

    /**
     * The map view argument is not stored or used.
     */
    public SKTrafficManager(SKMapSurfaceView mapSurfaceView) {
    }

    public void dumpTraffic(String info) {
        dumptrafficinfo(info);
    }

    public void importTraffic(String info) {
        importtrafficinfo(info);
    }

    private native void dumptrafficinfo(String info);

    private native void importtrafficinfo(String info);
}
