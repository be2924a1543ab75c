package nl.elletec.routeradar.controls.views;

import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.font.FontLoader;
import nl.elletec.routeradar.net.devices.notifications.Notification;

/**
 * Wraps a time window row: the start and end of a notification's time frame as HH:mm. Tapping
 * either time opens a time picker that writes into the bound frame itself, so the notification
 * holding it carries the change.
 */
public class TimeWindowItem {

    /* region > attributes */

    protected final View root;
    protected final TextView startView;
    protected final TextView endView;
    /**
     * Null until bind. The click handlers and updateViews read it without a null check, so bind
     * must run before the row can be tapped.
     */
    protected Notification.TimeFrame timeFrame;

    /* endregion */

    /* region > constructor */

    /**
     * The constructor for creating the time window item.
     *
     * @param root The root view, which contains the start and end views
     */
    public TimeWindowItem(View root) {
        this.root = root;
        this.startView = root.findViewById(R.id.time_window_start);
        this.endView = root.findViewById(R.id.time_window_end);

        Typeface typeface = FontLoader.loadTypeface(root.getContext().getApplicationContext(), "font/rtl_graphiktt_regular.ttf");
        this.startView.setTypeface(typeface);
        this.endView.setTypeface(typeface);

        this.startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(true);
            }
        });
        this.endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(false);
            }
        });
    }

    /* endregion */

    /* region > public methods */

    /**
     * Shows the given frame; later changes are written into this same object.
     *
     * @param timeFrame The time frame to show and edit
     */
    public void bind(Notification.TimeFrame timeFrame) {
        this.timeFrame = timeFrame;
        updateViews();
    }

    /**
     * Sets the active flag of the bound frame; an inactive window is hidden. A switch restoring
     * its state before the first bind finds no frame and changes nothing.
     *
     * @param active Whether the time window is active
     */
    public void setActive(boolean active) {
        if (this.timeFrame != null) {
            this.timeFrame.setIsActive(active);
            updateViews();
        }
    }

    public boolean isActive() {
        return (this.timeFrame != null) && this.timeFrame.isActive();
    }

    /* endregion */

    /* region > protected methods */

    protected void updateViews() {
        this.startView.setText(this.timeFrame.getWindowStart());
        this.endView.setText(this.timeFrame.getWindowEnd());
        // Hiding the root hides both times with it.
        this.root.setVisibility(this.timeFrame.isActive() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens a 24-hour time picker on the start or end time. Nothing is written when the picker is
     * cancelled.
     *
     * @param start True for the start time, false for the end time
     */
    protected void pickTime(final boolean start) {
        // Minutes since midnight. For example, 510 opens the picker at 8:30 (510 / 60 = 8, 510 %
        // 60 = 30).
        int minutes = start ? this.timeFrame.getWindowStartMinutes() : this.timeFrame.getWindowEndMinutes();
        // The last argument forces a 24-hour picker, whatever the device's clock setting.
        new TimePickerDialog(this.root.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (start) {
                    // Stored back as minutes since midnight: 17:45 becomes 17 * 60 + 45 = 1065.
                    timeFrame.setWindowStartMinutes(hourOfDay * 60 + minute);
                } else {
                    timeFrame.setWindowEndMinutes(hourOfDay * 60 + minute);
                }
                // The callback writes into whatever frame is bound when the time is set. If bind
                // runs while the picker is open, the new frame gets the time.
                updateViews();
            }
        }, minutes / 60, minutes % 60, true).show();
    }

    /* endregion */
}
