/*
 * Saves a new favorite destination by POSTing the target item to the "self" user's destinations,
 * with this task as the callback that receives the created record.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class FavoriteDestinationCreateTask extends RecordResponseCallback<FavoriteDestination> {
    public FavoriteDestinationCreateTask(final FavoriteDestination favoriteDestination) {
        super(favoriteDestination);
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().favoriteDestinationsEndpoint
                .create("self", (FavoriteDestination) getTargetItem()).enqueue(this);
    }
}
