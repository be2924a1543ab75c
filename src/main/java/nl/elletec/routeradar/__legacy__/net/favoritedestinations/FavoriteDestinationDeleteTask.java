/*
 * Deletes a favorite destination by sending the target item's item id to the "self" user's
 * destinations endpoint, with this task receiving the response.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import com.zaltaro.model.request.ItemResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class FavoriteDestinationDeleteTask extends ItemResponseCallback<FavoriteDestination> {
    public FavoriteDestinationDeleteTask(final FavoriteDestination favoriteDestination) {
        super(favoriteDestination);
    }

    @Override
    protected void execute() {
        RouteradarApi.getInstance().favoriteDestinationsEndpoint.delete("self", getTargetItem().getItemId()).enqueue(this);
    }
}
