/*
 * Help text row holder for the notification list: the regular typeface is applied once at
 * construction, and bind puts the item's data in the help text view after the base class sets the
 * separator.
 */
package nl.elletec.routeradar.notifications.list;

import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.font.FontLoader;

public class NotificationHelpTextViewHolder extends NotificationBaseViewHolder {
    protected AppCompatTextView helpTextView;

    NotificationHelpTextViewHolder(View view) {
        super(view);

        final Typeface typeface = FontLoader.loadTypeface(
                view.getContext().getApplicationContext(),
                "font/rtl_graphiktt_regular.ttf"
        );

        helpTextView = view.findViewById(R.id.notification_help_text);
        helpTextView.setTypeface(typeface);
    }

    @Override
    protected void bind(NotificationItem item) {
        super.bind(item);

        // Items made by createHelpText carry a String, so this cast holds for them.
        this.helpTextView.setText((String) item.getData());
    }
}
