/*
 * Header row holder for the places list; bind writes the item's data, a String for items made by
 * createHeader, into the header text and ignores the visible flag.
 */
package nl.elletec.routeradar.places.adapter;

import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;

public class HeaderViewHolder extends PlaceViewHolder {
    TextView headerText;

    HeaderViewHolder(View view) {
        super(view);

        this.headerText = view.findViewById(R.id.placesLocationHeaderTextView);
    }

    @Override
    protected void bind(PlacesItem item) {
        this.headerText.setText((String) item.getData());
    }
}
