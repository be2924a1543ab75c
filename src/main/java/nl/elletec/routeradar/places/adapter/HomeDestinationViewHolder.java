/*
 * Destination holder for the home layout; all of its behavior comes from DestinationViewHolder.
 */
package nl.elletec.routeradar.places.adapter;

import android.view.View;

public class HomeDestinationViewHolder extends DestinationViewHolder {

    HomeDestinationViewHolder(View view) {
        super(view);
    }
}
