// Stand-in for the map SDK com.zentatec.ngx: a search in one line of text.
package com.zentatec.ngx.search;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMaps;

public class SKOnelineSearchSettings {

    public enum SKGeocoderType {
        MAP_SEARCH_OSM
    }

    final String searchTerm;
    final SKSearchManager.SKSearchMode searchMode;
    final SKGeocoderType geocoderType;
    SKCoordinate gpsCoordinates;
    SKMaps.SKLanguage searchLanguage;

    public SKOnelineSearchSettings(String searchTerm, SKSearchManager.SKSearchMode searchMode, SKGeocoderType geocoderType) {
        this.searchTerm = searchTerm;
        this.searchMode = searchMode;
        this.geocoderType = geocoderType;
    }

    /**
     * Results are ordered by their distance from here.
     */
    public void setGpsCoordinates(SKCoordinate gpsCoordinates) {
        this.gpsCoordinates = gpsCoordinates;
    }

    public void setSearchLanguage(SKMaps.SKLanguage searchLanguage) {
        this.searchLanguage = searchLanguage;
    }
}
