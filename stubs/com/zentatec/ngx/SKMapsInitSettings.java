// Stand-in for the map SDK com.zentatec.ngx: the settings the library is initialised with.
package com.zentatec.ngx;

import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKAdvisorSettings;

public class SKMapsInitSettings {

    private String mapResourcesPath;
    private SKMapViewStyle currentMapViewStyle;
    private String mapResourcesZipFileName;
    private SKAdvisorSettings advisorSettings;

    public void setMapResourcesPath(String mapResourcesPath) {
        this.mapResourcesPath = mapResourcesPath;
    }

    /**
     * The folder the map packages are installed in (see SKPackageManager).
     */
    public String getMapResourcesPath() {
        return mapResourcesPath;
    }

    public void setCurrentMapViewStyle(SKMapViewStyle currentMapViewStyle) {
        this.currentMapViewStyle = currentMapViewStyle;
    }

    public void setMapResourcesZipFileName(String mapResourcesZipFileName) {
        this.mapResourcesZipFileName = mapResourcesZipFileName;
    }

    public void setAdvisorSettings(SKAdvisorSettings advisorSettings) {
        this.advisorSettings = advisorSettings;
    }
}
