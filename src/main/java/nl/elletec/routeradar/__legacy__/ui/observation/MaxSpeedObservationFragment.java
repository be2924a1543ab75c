/*
 * Shows a grid of speed limits for reporting a wrong maximum speed, sent as a "max-speed"
 * observation carrying the chosen speed as a number. The speeds come from the API configuration
 * for the road type in the arguments, and each becomes a radio item placed two per row. Item
 * height may be capped from the screen size. Labels are formatted from the speed for display,
 * while the data string is the speed rounded to a whole number, which sendObservation parses back
 * into a Float.
 */
package nl.elletec.routeradar.__legacy__.ui.observation;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.ui.widget.RadioButtonGroup;
import nl.elletec.routeradar.__legacy__.ui.widget.RadioButtonLayout;
import nl.elletec.routeradar.net.analytics.PageView;
import nl.elletec.routeradar.net.api.RouteradarApi;

public class MaxSpeedObservationFragment
        extends ObservationFragment {
    /**
     * A counter of its own, independent of the one in MapErrorOtherObservationFragment; both hand
     * out ids starting at 1.
     */
    private static final AtomicInteger idSequence = new AtomicInteger(1);

    private RadioButtonGroup radioGroup;

    public static MaxSpeedObservationFragment newInstance(String roadType, boolean dayColorScheme) {
        MaxSpeedObservationFragment fragment = new MaxSpeedObservationFragment();
        Bundle arguments = new Bundle();
        if (roadType != null)
            arguments.putString("road-type", roadType);
        arguments.putBoolean("day-color-scheme", dayColorScheme);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(
                this.dayScheme ?
                        R.layout.legacy_observation_send_map_error_max_speed_fragment_day :
                        R.layout.legacy_observation_send_map_error_max_speed_fragment_night,
                viewGroup,
                false
        );

        this.setupRadioGroup(view);

        this.radioGroup = new RadioButtonGroup(view);
        String roadType = null;
        Bundle arguments = this.getArguments();
        if (arguments != null)
            roadType = arguments.getString("road-type");
        // The road type is null here when none was given; the configuration call decides which
        // speeds apply.
        List<Float> maxSpeeds = RouteradarApi.getInstance().config.getObservationMaxSpeedsRoadType(roadType);
        LinearLayout currentLayout = null;
        LinearLayout container = (LinearLayout) view.findViewById(R.id.observationMaxSpeedList);
        int viewId;
        String title;
        String data;
        int maxHeight;
        DisplayMetrics displayMetrics;

        displayMetrics = this.getResources().getDisplayMetrics();
        // Sizes in density-independent units: h is the height, w is half of (width minus 36)
        // rounded up, and rowHeight is a third of (height minus 183) rounded down. For a 720x1280
        // pixel screen at density 2, h is 640, w is ceil(324/2) = 162 and rowHeight is
        // floor(457/3) = 152. So w exceeds rowHeight and maxHeight becomes 304 pixels.
        double h = displayMetrics.heightPixels / displayMetrics.density;
        double w = Math.ceil((displayMetrics.widthPixels / displayMetrics.density - 36.0) / 2.0);
        double rowHeight = Math.floor((h - 25.0 - 48.0 - 60.0 - 50.0) / 3.0);
        // cap the item height only when half the width would not fit in a third of the remaining height
        if (w > rowHeight)
            maxHeight = (int) (rowHeight * displayMetrics.density);
        else
            maxHeight = 0;
        for (Float speed : maxSpeeds) {
            // A new row starts for the first speed and whenever the current row already holds two
            // items, so five speeds give rows of two, two and one.
            if (currentLayout == null || currentLayout.getChildCount() == 2) {
                // Inflating with the container as root attaches the row and returns the container,
                // so the new row is fetched as the container's last child.
                layoutInflater.inflate(R.layout.legacy_observation_map_error_max_speed_row, container);
                currentLayout = (LinearLayout) container.getChildAt(container.getChildCount() - 1);
                viewId = MaxSpeedObservationFragment.nextId();
                currentLayout.setId(viewId);
            }

            title = this.getString(R.string.observation_map_error_max_speed_format, speed);
            // Formatted with the Dutch locale and "%.0f", which rounds to a whole number, so 120.0
            // becomes "120" and Float.valueOf turns it back into 120.0 when sending.
            data = String.format(UiUtils.getDutchLocale(), "%.0f", speed);
            layoutInflater.inflate(R.layout.legacy_observation_map_error_max_speed_item_day, currentLayout);
            RadioButtonLayout item = (RadioButtonLayout) currentLayout.getChildAt(currentLayout.getChildCount() - 1);
            viewId = MaxSpeedObservationFragment.nextId();
            item.setId(viewId);
            item.setHeightFollowsWidthUntil(maxHeight);
            item.setText(title);
            item.setData(data);
            this.radioGroup.addLayout(item);
        }

        // pad an incomplete last row with an invisible item
        if (currentLayout != null && currentLayout.getChildCount() == 1) {
            // The filler uses speed 0 and the same height cap but is never added to the radio
            // group, so it takes space without being selectable. With an empty speed list
            // currentLayout stays null and no filler is made.
            title = this.getString(R.string.observation_map_error_max_speed_format, 0f);
            data = String.format(UiUtils.getDutchLocale(), "%.0f", 0f);
            layoutInflater.inflate(R.layout.legacy_observation_map_error_max_speed_item_day, currentLayout);
            RadioButtonLayout item = (RadioButtonLayout) currentLayout.getChildAt(currentLayout.getChildCount() - 1);
            viewId = MaxSpeedObservationFragment.nextId();
            item.setId(viewId);
            item.setHeightFollowsWidthUntil(maxHeight);
            item.setText(title);
            item.setData(data);
            item.setVisibility(View.INVISIBLE);
        }

        this.radioGroup.setSelectionListener(new RadioButtonGroup.SelectionListener() {
            @Override
            public void onSelected(View radioButtonView) {
                setSendButtonEnabled(true);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = this.getActivity();
        UiUtils.setTitleWithFont(activity, activity.getActionBar(), this.getString(R.string.title_observation_map_error_max_speed));
    }

    /**
     * Same compare-and-set counter as in MapErrorOtherObservationFragment: returns the current
     * value and advances it, wrapping from 0x00FFFFFF back to 1 so 0 is never handed out.
     */
    public static int nextId() {
        for (;;) {
            final int result = idSequence.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (idSequence.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.getInstance();
        Crashlytics.log("ObsMapErrorOtherF");
    }

    @Override
    public void onPause() {
        this.stopTimer();

        super.onPause();
    }

    @Override
    public PageView getPageView() {
        return PageView.createArticle("kaart.navigatie.melden.kaartfout.maximumsnelheid", null);
    }

    @Override
    protected void sendObservation() {
        this.observation.setType("max-speed");
        String data = this.getSelectedData(this.radioGroup);
        // The data string is a whole number such as "80", so the speed sent carries no fraction.
        this.observation.setSpeed(Float.valueOf(data));

        super.sendObservation();
    }
}
