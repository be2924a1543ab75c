/*
 * Destination holder for the work layout; all of its behavior comes from DestinationViewHolder.
 */
package nl.elletec.routeradar.places.adapter;

import android.view.View;

public class WorkDestinationViewHolder extends DestinationViewHolder {

    WorkDestinationViewHolder(View view) {
        super(view);
    }
}
