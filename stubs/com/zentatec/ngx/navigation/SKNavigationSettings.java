// Stand-in for the map SDK com.zentatec.ngx: how a navigation runs.
package com.zentatec.ngx.navigation;

import com.zentatec.ngx.SKMaps;

public class SKNavigationSettings {

    public enum SKNavigationType {
        REAL
    }

    public enum SKNavigationMode {
        CAR
    }

    SKNavigationType navigationType = SKNavigationType.REAL;
    SKZoomLevelConfiguration[] zoomLevelConfigurations;
    SKMaps.SKDistanceUnitType distanceUnit;
    SKNavigationMode navigationMode = SKNavigationMode.CAR;

    public void setNavigationType(SKNavigationType navigationType) {
        this.navigationType = navigationType;
    }

    /**
     * Null turns the automatic zoom off.
     */
    public void setZoomLevelConfigurations(SKZoomLevelConfiguration[] zoomLevelConfigurations) {
        this.zoomLevelConfigurations = zoomLevelConfigurations;
    }

    public void setDistanceUnit(SKMaps.SKDistanceUnitType distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public void setNavigationMode(SKNavigationMode navigationMode) {
        this.navigationMode = navigationMode;
    }
}
