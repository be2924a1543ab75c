/*
 * Row holder for a saved destination. bind shows or hides the separator, keeps the item for clicks
 * and writes the address line and city into one text view, and a tap posts the whole item on the
 * event bus.
 */
package nl.elletec.routeradar.places.adapter;

import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.favoritedestinations.FavoriteDestination;
import nl.elletec.routeradar.__legacy__.net.locations.Address;
import nl.elletec.routeradar.application.events.EventBus;

public class DestinationViewHolder extends PlaceViewHolder implements View.OnClickListener {
    View separatorView;
    TextView addressText;

    PlacesItem item;

    DestinationViewHolder(View view) {
        super(view);

        this.separatorView = view.findViewById(R.id.locationItemSeparator);
        this.addressText = view.findViewById(R.id.placesLocationNameTextView);
        view.setOnClickListener(this);
    }

    @Override
    protected void bind(PlacesItem item) {
        this.separatorView.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);

        this.item = item;

        FavoriteDestination data = (FavoriteDestination) item.getData();

        Address address = data.getAddress();

        // For an address line "A 1" and a city "B", the row reads "A 1, B".
        this.addressText.setText(address.getAddressLine() + ", " + address.getCity());
    }

    @Override
    public void onClick(View v) {
        EventBus.getInstance().post(item);
    }
}
