/*
 * Collection contract adding lookups for the destination typed as home and the one typed as work.
 */
package nl.elletec.routeradar.__legacy__.net.favoritedestinations;

import com.zaltaro.model.content.ModelCollection;

public interface FavoriteDestinationCollection extends ModelCollection {
    FavoriteDestination getHomeDestination();
    FavoriteDestination getWorkDestination();
}
