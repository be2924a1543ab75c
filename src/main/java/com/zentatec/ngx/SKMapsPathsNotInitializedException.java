/*
 * Unchecked exception signalling that required map path settings were never set. Its getMessage
 * override always returns the same fixed text.
 */
package com.zentatec.ngx;

public class SKMapsPathsNotInitializedException extends RuntimeException {
    public SKMapsPathsNotInitializedException() {
        super("SKMaps paths were not initialized. Set the following in SKMapInitSettings : mapResourcesPath, currentMapViewStyle, mapsPath.");
    }

    @Override
    public String getMessage() {
        return "SKMaps paths were not initialized. Set the following in SKMapInitSettings : mapResourcesPath, currentMapViewStyle, mapsPath.";
    }
}
