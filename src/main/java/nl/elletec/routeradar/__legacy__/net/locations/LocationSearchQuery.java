/*
 * A content list holding the search results for one query string. Changing the query cancels the
 * pending fetch and invalidates the list so that a new LocationSearchOperation can run. Only list
 * fetching is supported.
 */
package nl.elletec.routeradar.__legacy__.net.locations;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.content.impl.AbstractContentList;
import com.zaltaro.model.operation.Operation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.FetchOperation;
import com.zaltaro.model.operation.ListFetchOperation;

public class LocationSearchQuery extends AbstractContentList {

	private String query;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		if(query == null && this.query == null) {
			// NOP
			return;
		}
		
		String trimmedQuery = (query != null? query.trim() : null);
		// The comparison uses the trimmed query and ignores case, so "utrecht " after "Utrecht"
		// changes nothing; a null query always counts as a change here because the both-null case
		// has already returned.
		if(trimmedQuery == null || !trimmedQuery.equalsIgnoreCase(this.query)) {
			// Query has changed, cancel running queries
			this.query = trimmedQuery;			
			
			Operation op = getPendingFetchOperation();
			if(op != null) {
				op.cancel();				
			}

			// (Re)start fetching
			invalidate(false);
		}
	}

	@Override
	public ListFetchOperation createSyncer(boolean fullLoad) {
		// Queries under three characters give no syncer, so "ut" starts no search and "utr" does.
		return (query == null || query.length() < 3? null : new LocationSearchOperation(this, query));
	}

	@Override
	public FetchOperation createFetchOperation(ModelEntity target) {
		return null;
	}

	@Override
	public SaveOperation createSaveOperation(ModelEntity target) {
		return null;
	}

	@Override
	public DestroyOperation createDestroyOperation(ModelEntity target) {
		return null;
	}

}
