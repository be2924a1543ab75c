/*
 * Holder for one notification row: it builds a three-state checkbox icon and a click handler once,
 * then bind fills the checkbox and title from the Notification carried by the item. The click
 * handler reads the notification field at click time, so a tap always acts on the row's most
 * recent bind. It posts an event asking for the edit screen, with arguments built from that
 * notification.
 */
package nl.elletec.routeradar.notifications.list;

import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.notifications.NotificationEditFragment;
import nl.elletec.routeradar.net.devices.notifications.Notification;
import nl.elletec.routeradar.font.FontLoader;

public class NotificationViewHolder extends NotificationBaseViewHolder {
    AppCompatCheckBox activeCheckBox;
    AppCompatTextView titleView;

    protected Notification notification;

    NotificationViewHolder(View view) {
        super(view);

        final Typeface typeface = FontLoader.loadTypeface(
                view.getContext().getApplicationContext(),
                "font/rtl_graphiktt_semibold.ttf"
        );

        activeCheckBox = view.findViewById(R.id.notification_active);
        // A StateListDrawable uses the first state set that matches, so the order matters: enabled
        // and checked shows the enabled icon, enabled but unchecked shows the disabled icon, and a
        // box that is not enabled falls through to the empty set and shows the new icon.
        final StateListDrawable checkerStateListDrawable = new StateListDrawable();
        checkerStateListDrawable.addState(
                new int[] {
                        android.R.attr.state_enabled,
                        android.R.attr.state_checked,
                },
                AppCompatResources.getDrawable(view.getContext(), R.drawable.app_v4_notification_enabled)
        );
        checkerStateListDrawable.addState(
                new int[] {
                        android.R.attr.state_enabled,
                },
                AppCompatResources.getDrawable(view.getContext(), R.drawable.app_v4_notification_disabled)
        );
        checkerStateListDrawable.addState(
                new int[] {},
                AppCompatResources.getDrawable(view.getContext(), R.drawable.app_v4_notification_new)
        );
        activeCheckBox.setButtonDrawable(checkerStateListDrawable);

        titleView = view.findViewById(R.id.notification_title);
        titleView.setTypeface(typeface);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is null until the first bind, so a tap before then posts nothing.
                if (notification != null) {
                    EventBus.getInstance().post(
                            new AppEvent(
                                    AppEvent.EventType.PUSH_NOTIFICATION_EDIT_FRAGMENT,
                                    NotificationEditFragment.buildArguments(notification)
                            )
                    );
                }
            }
        });
    }

    @Override
    protected void bind(NotificationItem item) {
        super.bind(item);

        this.notification = (Notification) item.getData();

        // The checked state follows isActive; which of the three icons appears also depends on the
        // setEnabled calls below.
        this.activeCheckBox.setChecked(this.notification.isActive());

        switch (this.notification.getType()) {
            case "nearby":
                activeCheckBox.setEnabled(true);
                titleView.setText(R.string.notification_type_nearby_title);
                break;
            case "road":
                final String roadName = this.notification.getRoadName();
                // A road notification without a road name gets a disabled checkbox, which the
                // state list draws with the new icon, and a generic road title.
                if (roadName != null) {
                    activeCheckBox.setEnabled(true);
                    titleView.setText(roadName);
                } else {
                    activeCheckBox.setEnabled(false);
                    titleView.setText(R.string.notification_type_road_title);
                }
                break;
        }
    }
}
