/*
 * Lets the user report a traffic jam by picking one of three options, then stamps the inherited
 * observation with type "jam" and the chosen option's data string before the superclass sends it.
 * newInstance stores the colour scheme flag under "day-color-scheme", and onCreateView picks the
 * day or night layout from the inherited dayScheme field. Any selection enables the send button. A
 * countdown of 10 is bound to the auto-close text view; the timer behind it is started in onResume
 * and stopped in onPause.
 */
package nl.elletec.routeradar.__legacy__.ui.observation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.ui.widget.RadioButtonGroup;
import nl.elletec.routeradar.net.analytics.PageView;

public class ObservationTrafficJamFragment extends ObservationFragment {

    private RadioButtonGroup trafficJamGroup;

    /**
     * The flag goes into the arguments bundle rather than a field, so it is still there when the
     * system re-creates the fragment.
     */
    public static ObservationTrafficJamFragment newInstance(boolean dayColorScheme) {
        ObservationTrafficJamFragment fragment = new ObservationTrafficJamFragment();
        Bundle args = new Bundle();
        args.putBoolean("day-color-scheme", dayColorScheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(dayScheme ?
                R.layout.legacy_observation_send_traffic_jam_fragment_day :
                R.layout.legacy_observation_send_traffic_jam_fragment_night,
                container, false);

        setupRadioGroup(view);

        startCountdown(view, R.id.observationAutoCloseTextView, 10);
        // Each option layout is tied to the data string that sendObservation later reads back as
        // the subtype: "slow", "slow-stopped" or "stopped".
        trafficJamGroup = new RadioButtonGroup(view);
        trafficJamGroup.addLayoutById(R.id.observationTrafficJamSlowRadioButtonLayout, "slow");
        trafficJamGroup.addLayoutById(R.id.observationTrafficJamSlowStationaryRadioButtonLayout, "slow-stopped");
        trafficJamGroup.addLayoutById(R.id.observationTrafficJamStationaryRadioButtonLayout, "stopped");
        // The listener only ever enables the send button; nothing in this class disables it again
        // after a selection.
        trafficJamGroup.setSelectionListener(new RadioButtonGroup.SelectionListener() {
            @Override
            public void onSelected(View v) {
                setSendButtonEnabled(true);
            }
        });
        
         return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        UiUtils.setTitleWithFont(activity, activity.getActionBar(), getString(R.string.title_observation_jam));
    }

    @Override
    public void onResume() {
        super.onResume();
        Crashlytics.getInstance();
        Crashlytics.log("ObsTrafficJamF");
        startTimer();
    }

    @Override
    public void onPause() {
        // Stopping before super.onPause pairs with startTimer in onResume, so the countdown cannot
        // run on while the fragment is paused.
        stopTimer();
        super.onPause();
    }

    @Override
    public PageView getPageView() {
        // Analytics page name for this screen, with no item id.
        return PageView.createArticle("kaart.navigatie.melden.file", null);
    }

    @Override
    protected void sendObservation() {
        // Type and subtype are refreshed before the superclass sends, so whatever it does with the
        // observation sees the current selection.
        observation.setType("jam");
        // The subtype is the data string registered above for whichever option layout is selected.
        String subType = getSelectedData(trafficJamGroup);
        observation.setSubtype(subType);
        super.sendObservation();
    }
}
