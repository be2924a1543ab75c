/*
 * Sends the target destination with a PUT to the "self" user's destinations, addressing it by its
 * item id and enqueuing the call with this task as the callback.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class FavoriteDestinationUpdateTask extends RecordResponseCallback<FavoriteDestination> {
    public FavoriteDestinationUpdateTask(final FavoriteDestination favoriteDestination) {
        super(favoriteDestination);
    }

    @Override
    protected void execute() {
        // The target item must be a FavoriteDestination, or the cast fails.
        final FavoriteDestination favoriteDestination = (FavoriteDestination) getTargetItem();
        RouteradarApi.getInstance().favoriteDestinationsEndpoint
                .update("self", favoriteDestination.getItemId(), favoriteDestination).enqueue(this);
    }
}
