/*
 * Header row holder for the notification list: it sets a semibold typeface on the title once at
 * construction, and bind shows the item's data as the title text after the base class updates the
 * separator.
 */
package nl.elletec.routeradar.notifications.list;

import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.font.FontLoader;

public class NotificationHeaderViewHolder extends NotificationBaseViewHolder {
    protected AppCompatTextView titleView;

    NotificationHeaderViewHolder(View view) {
        super(view);

        final Typeface typeface = FontLoader.loadTypeface(
                view.getContext().getApplicationContext(),
                "font/rtl_graphiktt_semibold.ttf"
        );

        titleView = view.findViewById(R.id.notification_title);
        titleView.setTypeface(typeface);
    }

    @Override
    protected void bind(NotificationItem item) {
        super.bind(item);

        // The cast holds for items made by createHeader, whose data is a String.
        this.titleView.setText((String) item.getData());
    }
}
