// Stand-in for the map SDK com.zentatec.ngx: the categories of search results.
package com.zentatec.ngx;

public class SKCategories {

    public enum SKPOICategory {
        SKPOI_CATEGORY_UNKNOWN,
        SKPOI_CATEGORY_HOUSENO
    }
}
