/*
 * RecyclerView adapter for the places list, where each PlacesItem's layout id serves as the view
 * type. getItemViewType passes that id to onCreateViewHolder, which inflates it and picks one of
 * four holders; onBindViewHolder then hands the item at that position to that holder's bind.
 * setItems swaps in a new list and lets DiffUtil report the changes, so rows animate.
 */
package nl.elletec.routeradar.places.adapter;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.locations.Location;

public class PlacesAdapter extends RecyclerView.Adapter {
    protected final List<PlacesItem> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PlaceViewHolder) holder, position);
    }

    public PlaceViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The parent supplies the layout params, while attachToRoot false leaves adding the view
        // to the RecyclerView.
        View view = inflater.inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.legacy_places_location_item_view:
                return new LocationViewHolder(view);
            case R.layout.legacy_places_header_item_view:
                return new HeaderViewHolder(view);
            case R.layout.legacy_places_home_destination_item_view:
                // Home and work layouts both yield DestinationViewHolder subclasses, so they bind
                // the same way but stay distinct view types.
                return new HomeDestinationViewHolder(view);
            case R.layout.legacy_places_work_destination_item_view:
                return new WorkDestinationViewHolder(view);
        }

        // Any other layout id yields no holder.
        return null;
    }

    public void bindViewHolder(PlaceViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public PlacesItem getItem(int index) {
        // Null for positions at or past the end; a negative index throws from the list.
        return index < getItemCount() ? items.get(index) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    public void setItems(List<PlacesItem> items) {
        // Computed before clearing, since the callback keeps this.items as its old list and would
        // otherwise diff against the new contents.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new PlacesAdapter.PlacesDiffCallback(this.items, items));

        this.items.clear();
        // Items are copied in, so the caller's list can change later without touching the adapter.
        this.items.addAll(items);

        // Dispatched after the swap so that rebinds read the new items.
        result.dispatchUpdatesTo(this);
    }

    private static class PlacesDiffCallback extends DiffUtil.Callback {
        private final List<PlacesItem> oldItems;
        private final List<PlacesItem> newItems;

        /**
         * Creates a new callback that compares the old and the new items.
         *
         * @param oldItems The old items.
         * @param newItems The new items.
         */
        public PlacesDiffCallback(List<PlacesItem> oldItems, List<PlacesItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            PlacesItem oldItem = oldItems.get(oldItemPosition);
            PlacesItem newItem = newItems.get(newItemPosition);

            // Rows of different layouts never match, which also guards the casts below.
            if (oldItem.getType() != newItem.getType()) {
                return false;
            }

            Object oldData = oldItem.getData();
            Object newData = newItem.getData();

            switch (newItem.getType()) {
                case R.layout.legacy_places_location_item_view:
                    // Locations match by item id, so a location that moved in the list is reported
                    // as a move.
                    return ((Location) oldData).getItemId().equals(((Location) newData).getItemId());
                default:
                    // Headers and home and work destinations match only by reference, so a freshly
                    // built String or FavoriteDestination counts as removed and reinserted.
                    return (oldData == newData);
            }
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            PlacesItem oldItem = oldItems.get(oldItemPosition);
            PlacesItem newItem = newItems.get(newItemPosition);

            if (oldItem.getType() != newItem.getType()) {
                return false;
            }

            Object oldData = oldItem.getData();
            Object newData = newItem.getData();

            // Locations compare by their equality (the shown name), so a location with the same id
            // but a new name counts as changed and its row is rebound.
            switch (newItem.getType()) {
                case R.layout.legacy_places_location_item_view:
                    return oldData.equals(newData);
                default:
                    // Rows other than locations count as unchanged only when the data object is
                    // the same one.
                    return (oldData == newData);
            }
        }
    }
}
