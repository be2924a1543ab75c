// Stand-in for the map SDK com.zentatec.ngx: the library entry point. Initialisation creates the
// resources folder, is done at once and then tells the listener (which may be null).
package com.zentatec.ngx;

import android.content.Context;

import java.io.File;

public class SKMaps {

    public enum SKDistanceUnitType {
        DISTANCE_UNIT_KILOMETER_METERS
    }

    public enum SKLanguage {
        LANGUAGE_LOCAL
    }

    private static final SKMaps instance = new SKMaps();

    private String apiKey;
    private SKMapsInitSettings initSettings;
    private byte connectivityMode;
    private boolean initialized;

    public static SKMaps getInstance() {
        return instance;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getLibraryType() {
        return "stand-in";
    }

    public String getSDKVersion() {
        return "1.0";
    }

    /**
     * The stand-in has no live traffic feed.
     */
    public boolean isTrafficUsed() {
        return false;
    }

    public void initializeSKMaps(Context context, SKMapsInitializationListener listener, SKMapsInitSettings initSettings) {
        this.initSettings = initSettings;

        String path = initSettings.getMapResourcesPath();
        initialized = null != path && (new File(path).isDirectory() || new File(path).mkdirs());

        if (null != listener) {
            listener.onLibraryInitialized(initialized);
        }
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }

    /**
     * The settings given to initializeSKMaps, or null before it.
     */
    public SKMapsInitSettings getMapInitSettings() {
        return initSettings;
    }

    public void setConnectivityMode(byte connectivityMode) {
        this.connectivityMode = connectivityMode;
    }
}
