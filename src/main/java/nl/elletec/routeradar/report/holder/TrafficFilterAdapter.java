package nl.elletec.routeradar.report.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.application.events.Command;
import nl.elletec.routeradar.application.events.EventBus;

/**
 * Adapter for the traffic filter list; each row's view type is the layout resource id of its item.
 * Tapping a road toggles its selection; tapping a header asks the screen to reset that group's
 * pending selection to the saved one.
 */
public class TrafficFilterAdapter extends RecyclerView.Adapter<TrafficFilterAdapter.FilterViewHolder> {
    protected final List<TrafficFilterItem> items = new ArrayList<>();

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        // Both road layouts share RoadViewHolder; only the header layout gets its own holder.
        if (viewType == R.layout.app_v4_traffic_list_filter_header_item) {
            return new HeaderViewHolder(view);
        }
        return new RoadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * The list is copied into this adapter's own list and every row is rebound.
     */
    public void setItems(List<TrafficFilterItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Holds the bound item and handles taps on the whole row.
     */
    abstract static class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Replaced on every bind, so a recycled holder acts on the item it shows now.
         */
        protected TrafficFilterItem item;

        FilterViewHolder(View view) {
            super(view);
            // The whole row is the click target; each subclass decides what a tap does.
            view.setOnClickListener(this);
        }

        protected void bind(TrafficFilterItem item) {
            this.item = item;
        }
    }

    /**
     * Holder for a group header; its item is the title's string resource id.
     */
    static class HeaderViewHolder extends FilterViewHolder {
        private final TextView titleView;

        HeaderViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.traffic_list_filter_header_title);
        }

        @Override
        protected void bind(TrafficFilterItem item) {
            super.bind(item);
            // The Integer unboxes to setText(int), which looks up the string resource.
            titleView.setText((Integer) item.getItem());
        }

        @Override
        public void onClick(View view) {
            // The primary header resets the primary roads; the other header the secondary roads.
            boolean primary = ((Integer) item.getItem()) == R.string.traffic_list_filter_header_primary_road;
            // The header only posts a command; this adapter changes no items here.
            EventBus.getInstance().post(new Command(primary
                    ? Command.CommandType.TRAFFIC_LIST_FILTER_RESET_PENDING_PRIMARY_ROADS
                    : Command.CommandType.TRAFFIC_LIST_FILTER_RESET_PENDING_SECONDARY_ROADS));
        }
    }

    /**
     * Holder for a primary or secondary road; the check box follows the item's selection. Taps on
     * the check box itself are handled like taps on the row.
     */
    static class RoadViewHolder extends FilterViewHolder {
        private final TextView roadView;
        private final CompoundButton selectedView;

        RoadViewHolder(View view) {
            super(view);
            roadView = view.findViewById(R.id.traffic_list_filter_road_name);
            selectedView = view.findViewById(R.id.traffic_list_filter_road_selected);
            // Without this, a tap on the check box would flip only the box and leave the item
            // unchanged.
            selectedView.setOnClickListener(this);
        }

        @Override
        protected void bind(TrafficFilterItem item) {
            super.bind(item);
            roadView.setText((String) item.getItem());
            selectedView.setChecked(item.isSelected());
        }

        @Override
        public void onClick(View view) {
            // The adapter's list holds the same item objects the caller passed to setItems, so the
            // caller sees this change.
            item.toggle();
            // A tap on the check box has already flipped the box; setting it from the item keeps
            // the two in step.
            selectedView.setChecked(item.isSelected());
        }
    }
}
