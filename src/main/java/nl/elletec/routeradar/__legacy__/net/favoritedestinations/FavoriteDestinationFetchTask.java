/*
 * Fetches a user's favorite destination list from the endpoint and hands it to the given
 * collection through this callback.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.request.ListResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class FavoriteDestinationFetchTask extends ListResponseCallback<FavoriteDestination> {
    private final String userId;

    public FavoriteDestinationFetchTask(final ModelCollection modelCollection) {
        // Without an explicit user, the "self" user is fetched, as the collection's syncer does.
        this(modelCollection, "self");
    }

    public FavoriteDestinationFetchTask(final ModelCollection modelCollection, final String userId) {
        super(modelCollection, false);
        this.userId = userId;
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().favoriteDestinationsEndpoint.fetch(userId).enqueue(this);
    }
}
