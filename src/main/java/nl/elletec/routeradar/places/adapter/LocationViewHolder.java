/*
 * Row holder for a location in the places list: bind sets the separator, keeps the item and shows
 * the location name, and a tap posts the stored item on the event bus.
 */
package nl.elletec.routeradar.places.adapter;

import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.locations.Location;
import nl.elletec.routeradar.application.events.EventBus;

public class LocationViewHolder extends PlaceViewHolder implements View.OnClickListener {
    View separatorView;
    TextView nameText;

    PlacesItem item;

    LocationViewHolder(View view) {
        super(view);

        this.separatorView = view.findViewById(R.id.locationItemSeparator);
        this.nameText = view.findViewById(R.id.placesLocationNameTextView);
        view.setOnClickListener(this);
    }

    @Override
    protected void bind(PlacesItem item) {
        this.separatorView.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);

        this.item = item;

        Location data = (Location) item.getData();

        this.nameText.setText(data.getName());
    }

    @Override
    public void onClick(View v) {
        // The PlacesItem itself is posted, so subscribers receive the Location wrapped in the
        // row's item.
        EventBus.getInstance().post(item);
    }
}
