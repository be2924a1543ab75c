/*
 * Base for the places list holders; each subclass fills its own views in bind from a PlacesItem.
 */
package nl.elletec.routeradar.places.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class PlaceViewHolder extends RecyclerView.ViewHolder {

    PlaceViewHolder(View view) {
        super(view);
    }

    protected abstract void bind(PlacesItem item);
}
