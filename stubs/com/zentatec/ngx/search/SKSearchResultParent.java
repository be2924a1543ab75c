// Stand-in for the map SDK com.zentatec.ngx: a place that contains a search result.
package com.zentatec.ngx.search;

public class SKSearchResultParent {

    private final SKSearchResult.SKSearchResultType parentType;
    private final String parentName;

    SKSearchResultParent(SKSearchResult.SKSearchResultType parentType, String parentName) {
        this.parentType = parentType;
        this.parentName = parentName;
    }

    public SKSearchResult.SKSearchResultType getParentType() {
        return parentType;
    }

    public String getParentName() {
        return parentName;
    }
}
