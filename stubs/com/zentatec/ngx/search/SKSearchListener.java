// Stand-in for the map SDK com.zentatec.ngx: told the results of a search.
package com.zentatec.ngx.search;

import java.util.List;

public interface SKSearchListener {

    void onReceivedSearchResults(List<SKSearchResult> results, boolean finalResults);
}
