/*
 * Shared base for notification row holders: the separator is looked up once at construction, and
 * bind shows or hides it from the item's visible flag; a layout without a separator leaves the
 * field null, and bind skips it.
 */
package nl.elletec.routeradar.notifications.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import nl.elletec.routeradar.R;

public abstract class NotificationBaseViewHolder extends RecyclerView.ViewHolder {
    protected View separatorView;

    NotificationBaseViewHolder(View view) {
        super(view);

        this.separatorView = view.findViewById(R.id.notification_separator);
    }

    protected void bind(NotificationItem item) {
        if (this.separatorView != null) {
            this.separatorView.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        }
    }
}
