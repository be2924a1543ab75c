// Stand-in for the map SDK com.zentatec.ngx: one search result and the places that contain it.
package com.zentatec.ngx.search;

import com.zentatec.ngx.SKCategories;
import com.zentatec.ngx.SKCoordinate;

import java.util.List;

public class SKSearchResult {

    public enum SKSearchResultType {
        COUNTRY,
        COUNTRY_CODE,
        STATE,
        CITY,
        CITY_SECTOR,
        ZIP,
        STREET,
        HOUSE_NUMBER,
        POI
    }

    private final SKSearchResultType type;
    private final String name;
    private final SKCoordinate location;
    private final List<SKSearchResultParent> parentsList;

    SKSearchResult(SKSearchResultType type, String name, SKCoordinate location, List<SKSearchResultParent> parentsList) {
        this.type = type;
        this.name = name;
        this.location = location;
        this.parentsList = parentsList;
    }

    public SKSearchResultType getType() {
        return type;
    }

    /**
     * The stand-in's places are no points of interest, so their category is unknown.
     */
    public SKCategories.SKPOICategory getCategory() {
        return SKCategories.SKPOICategory.SKPOI_CATEGORY_UNKNOWN;
    }

    public String getName() {
        return name;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public List<SKSearchResultParent> getParentsList() {
        return parentsList;
    }
}
