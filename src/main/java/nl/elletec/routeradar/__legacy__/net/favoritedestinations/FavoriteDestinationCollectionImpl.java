/*
 * Keeps the user's favorite destinations and tells the model layer which network task to run for
 * each operation. Home and work are found by scanning for the first item with the matching type.
 * Fetching the list uses one fetch task for the "self" user, and saving picks create or update
 * from the item's state. Deleting applies to DIRTY or CLEAN items, and a single-item fetch is not
 * offered.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.FetchOperation;

import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItem;

public class FavoriteDestinationCollectionImpl extends PreferenceAwareModelItem implements FavoriteDestinationCollection {
    @Override
    public FavoriteDestination getHomeDestination() {
        return findByType(FavoriteDestination.TYPE_HOME);
    }

    @Override
    public FavoriteDestination getWorkDestination() {
        return findByType(FavoriteDestination.TYPE_WORK);
    }

    private FavoriteDestination findByType(final String favoriteType) {
        // The scan holds this collection's lock, so code that also locks it cannot change the
        // contents mid-scan.
        synchronized(this) {
            for (final FavoriteDestination favoriteDestination : (Iterable<FavoriteDestination>) (Iterable) this) {
                final String type = favoriteDestination.getType();
                if (favoriteType.equals(type)) {
                    // The first match wins; a later item of the same type is never returned.
                    return favoriteDestination;
                }
            }
        }

        return null;
    }

    @Override
    public ListFetchOperation createSyncer(final boolean checkLastModified) {
        // checkLastModified is ignored here.
        return new FavoriteDestinationFetchTask(this);
    }

    @Override
    public SaveOperation createSaveOperation(final ModelEntity modelItem) {
        final FavoriteDestination favoriteDestination = (FavoriteDestination) modelItem;
        switch (favoriteDestination.getState()) {
            case NEW:
                return new FavoriteDestinationCreateTask(favoriteDestination);
            case DIRTY:
                return new FavoriteDestinationUpdateTask(favoriteDestination);
            default:
                // Other states, CLEAN included, return null.
                break;
        }
        return null;
    }

    @Override
    public DestroyOperation createDestroyOperation(final ModelEntity modelItem) {
        final FavoriteDestination favoriteDestination = (FavoriteDestination) modelItem;
        switch (favoriteDestination.getState()) {
            case DIRTY:
            case CLEAN:
                return new FavoriteDestinationDeleteTask(favoriteDestination);
            default:
                break;
        }
        return null;
    }

    @Override
    public FetchOperation createFetchOperation(final ModelEntity modelItem) {
        return null;
    }

    @Override
    public long getExpirationTime() {
        // Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
        return 2 * 60 * 60 * 1000;
    }
}
