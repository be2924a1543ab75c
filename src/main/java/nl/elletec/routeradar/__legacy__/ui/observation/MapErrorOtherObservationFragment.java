/*
 * Shows the screen for other map errors: a list of five error kinds built in code plus a free-text
 * remark. These are sent as a "map-error" observation with the kind as subtype and the remark as
 * detail. Each label and data pair is inflated into a radio item with a fresh id from nextId, then
 * added to both the list layout and the radio group, and index 0 is selected. No countdown or
 * timer is started here. onPause hides the keyboard the remark field may have opened.
 */
package nl.elletec.routeradar.__legacy__.ui.observation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.ui.widget.RadioButtonGroup;
import nl.elletec.routeradar.__legacy__.ui.widget.RadioButtonLayout;
import nl.elletec.routeradar.net.analytics.PageView;

public class MapErrorOtherObservationFragment
        extends ObservationFragment {
    /**
     * Shared by every instance of this class; it starts at 1 and is advanced only through nextId.
     */
    private static final AtomicInteger idSequence = new AtomicInteger(1);

    /**
     * Each view creation fills this list afresh, so a re-created view shows each option once.
     */
    private final ArrayList<MapErrorOption> options = new ArrayList<MapErrorOption>();
    /**
     * Holds the error-kind items; the lane group lives in the base class and is separate.
     */
    private RadioButtonGroup radioGroup;

    public static MapErrorOtherObservationFragment newInstance(boolean dayColorScheme) {
        MapErrorOtherObservationFragment fragment = new MapErrorOtherObservationFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("day-color-scheme", dayColorScheme);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(
                this.dayScheme ?
                        R.layout.legacy_observation_send_map_error_other_fragment_day :
                        R.layout.legacy_observation_send_map_error_other_fragment_night,
                viewGroup,
                false
        );

        this.setupRadioGroup(view);

        // Created before the items are inflated because each item is added to it inside the loop
        // below.
        this.radioGroup = new RadioButtonGroup(view);
        String defaultLabels = this.getString(R.string.observation_map_error_other_generic_map_error);
        this.options.clear();
        this.options.add(this.new MapErrorOption(defaultLabels, "generic"));
        defaultLabels = this.getString(R.string.observation_map_error_other_incorrect_crossing);
        this.options.add(this.new MapErrorOption(defaultLabels, "incorrect-crossing"));
        defaultLabels = this.getString(R.string.observation_map_error_other_missing_bridge);
        this.options.add(this.new MapErrorOption(defaultLabels, "missing-bridge"));
        defaultLabels = this.getString(R.string.observation_map_error_other_missing_exit);
        this.options.add(this.new MapErrorOption(defaultLabels, "missing-exit"));
        defaultLabels = this.getString(R.string.observation_map_error_other_missing_road);
        this.options.add(this.new MapErrorOption(defaultLabels, "missing-road"));

        LinearLayout list = (LinearLayout) view.findViewById(R.id.observationMapErrorList);
        for (MapErrorOption option : this.options) {
            // Inflated without a parent, so the returned view is the RadioButtonLayout itself,
            // which is then attached explicitly with addView.
            RadioButtonLayout element = (RadioButtonLayout) layoutInflater.inflate(
                    R.layout.legacy_observation_map_error_other_item_day, null);
            // getSelectedData finds the selection by calling findViewById with the group's
            // selected id, so every item needs a distinct id.
            element.setId(MapErrorOtherObservationFragment.nextId());
            element.setText(option.getLabel());
            element.setData(option.getData());
            list.addView(element);
            this.radioGroup.addLayout(element);
        }
        // Selects index 0, which is the "generic" option because it is added first; no selection
        // listener is set on this screen.
        this.radioGroup.selectIndex(0);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = this.getActivity();
        UiUtils.setTitleWithFont(activity, activity.getActionBar(), this.getString(R.string.title_observation_map_error_other));
    }

    /**
     * Hands out view ids from a shared counter with a compare-and-set loop, so concurrent callers
     * never get the same value; a failed compareAndSet means another caller moved the counter, and
     * the loop retries. Values run from 1 to 0x00FFFFFF and then wrap: when the counter holds
     * 16777215, that value is returned and the counter becomes 1.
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
        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager) this.getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Closes the soft keyboard through the fragment view's window token before the base pause
        // handling runs.
        inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        super.onPause();
    }

    @Override
    public PageView getPageView() {
        return PageView.createArticle("kaart.navigatie.melden.kaartfout.overige", null);
    }

    /**
     * Returns the typed remark, an empty string if nothing was typed, or null once the fragment
     * has no view.
     */
    private String getRemark() {
        View view = this.getView();
        if (view != null) {
            EditText editText = (EditText) view.findViewById(R.id.observationMapErrorRemark);
            return editText.getText().toString();
        }

        return null;
    }

    @Override
    protected void sendObservation() {
        this.observation.setType("map-error");

        String remark = this.getRemark();
        // The remark is read before super.sendObservation finishes the activity and the view goes
        // away.
        this.observation.setDetail(remark);

        String data = this.getSelectedData(this.radioGroup);
        this.observation.setSubtype(data);

        super.sendObservation();
    }

    private class MapErrorOption {
        private final String label;
        public String getLabel() {
            return label;
        }

        private final String data;
        public String getData() {
            return data;
        }

        public MapErrorOption(String label, String data) {
            this.label = label;
            this.data = data;
        }
    }
}
