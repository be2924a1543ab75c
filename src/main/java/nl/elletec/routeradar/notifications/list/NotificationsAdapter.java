/*
 * RecyclerView adapter for the notification list that uses each item's layout id as its view type.
 * getItemViewType hands that id to onCreateViewHolder, which inflates the layout and picks the
 * matching holder; onBindViewHolder then passes the item at that position to the holder's bind.
 * setItems replaces the whole list and reports the difference to the RecyclerView through
 * DiffUtil, so rows animate instead of all redrawing at once.
 */
package nl.elletec.routeradar.notifications.list;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.net.devices.notifications.Notification;

public class NotificationsAdapter extends RecyclerView.Adapter {
    /**
     * Changed here only in setItems; the diff callback reads it as the old list.
     */
    protected final List<NotificationItem> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((NotificationBaseViewHolder) holder, position);
    }

    public NotificationBaseViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because the RecyclerView adds the row view itself; the parent is
        // still passed so that layout params are resolved.
        final View view = inflater.inflate(viewType, parent, false);

        switch (viewType) {
            case R.layout.app_v4_notification_item:
                return new NotificationViewHolder(view);
            case R.layout.app_v4_notification_header_item:
                return new NotificationHeaderViewHolder(view);
            case R.layout.app_v4_notification_help_text_item:
                return new NotificationHelpTextViewHolder(view);
        }

        // A view type outside these three layouts yields no holder.
        return null;
    }

    public void bindViewHolder(NotificationBaseViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NotificationItem getItem(int index) {
        // Positions at or past the end give null; a negative index goes to the list and throws.
        return index < this.getItemCount() ? this.items.get(index) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return this.getItem(position).getType();
    }

    public void setItems(List<NotificationItem> items) {
        // The diff must be computed before the list is cleared, because the callback holds a
        // reference to this.items as its old list.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new NotificationsDiffCallback(this.items, items));

        this.items.clear();
        // The caller's items are copied in, so later edits to the passed list do not reach the
        // adapter.
        this.items.addAll(items);

        // Dispatching after the swap means the RecyclerView reads the new items when it rebinds.
        result.dispatchUpdatesTo(this);
    }

    private static class NotificationsDiffCallback extends DiffUtil.Callback {
        private final List<NotificationItem> oldItems;
        private final List<NotificationItem> newItems;

        /**
         * Creates a new callback that compares the old and the new items.
         *
         * @param oldItems The old items.
         * @param newItems The new items.
         */
        public NotificationsDiffCallback(
                List<NotificationItem> oldItems,
                List<NotificationItem> newItems
        ) {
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
            final NotificationItem oldItem = this.oldItems.get(oldItemPosition);
            final NotificationItem newItem = this.newItems.get(newItemPosition);

            if (oldItem.getType() != newItem.getType()) {
                return false;
            }

            Object oldData = oldItem.getData();
            Object newData = newItem.getData();

            switch (newItem.getType()) {
                case R.layout.app_v4_notification_item:
                    // Notification rows match by item id, so the same notification at another
                    // position counts as a move rather than a removal plus an insertion.
                    return ((Notification) oldData).getItemId().equals(
                            ((Notification) newData).getItemId()
                    );
                default:
                    // Header and help text rows match only when both hold the very same String
                    // object; equal text in a different String instance counts as a different
                    // item.
                    return (oldData == newData);
            }
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final NotificationItem oldItem = this.oldItems.get(oldItemPosition);
            final NotificationItem newItem = this.newItems.get(newItemPosition);

            if (oldItem.getType() != newItem.getType()) {
                return false;
            }

            Object oldData = oldItem.getData();
            Object newData = newItem.getData();

            switch (newItem.getType()) {
                case R.layout.app_v4_notification_item:
                    // Every notification row matched by id reports changed contents, so each one
                    // is rebound on every setItems.
                    return false;
                default:
                    return (oldData == newData);
            }
        }
    }
}
