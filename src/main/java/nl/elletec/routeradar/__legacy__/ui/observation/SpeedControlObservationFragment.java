/*
 * Shows the speed-control report screen with two choices, mobile and fixed, and sends a
 * "speedcontrol" observation with the chosen one as subtype. It follows the shared flow of
 * ObservationFragment: the colour scheme from the arguments picks the layout, setupRadioGroup
 * wires sending and the lane choice, and sendObservation stores the report. No selection listener
 * is set here, so choosing an option does not call setSendButtonEnabled.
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

public class SpeedControlObservationFragment
        extends ObservationFragment {
    private RadioButtonGroup radioGroup;

    public static SpeedControlObservationFragment newInstance(boolean dayColorScheme) {
        SpeedControlObservationFragment fragment = new SpeedControlObservationFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("day-color-scheme", dayColorScheme);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(this.dayScheme ? R.layout.legacy_observation_send_speed_control_fragment_day : R.layout.legacy_observation_send_speed_control_fragment_night, viewGroup, false);

        this.setupRadioGroup(view);

        // Called after setupRadioGroup has wired the send button; startTimer follows in onResume
        // and stopTimer in onPause.
        this.startCountdown(view, R.id.observationAutoCloseTextView, 10);

        // The subtype strings are "mobile" and "fixed"; getSelectedData returns whichever is
        // selected, or null if no selected id matches an item.
        this.radioGroup = new RadioButtonGroup(view);
        this.radioGroup.addLayoutById(R.id.observationSpeedcontrolMobileRadioButtonLayout, "mobile");
        this.radioGroup.addLayoutById(R.id.observationSpeedcontrolFixedRadioButtonLayout, "fixed");

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = this.getActivity();
        UiUtils.setTitleWithFont(activity, activity.getActionBar(), this.getString(R.string.title_observation_speedcontrol));
    }

    @Override
    protected void sendObservation() {
        this.observation.setType("speedcontrol");
        String speedControlType = this.getSelectedData(this.radioGroup);
        this.observation.setSubtype(speedControlType);

        super.sendObservation();
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.getInstance();
        Crashlytics.log("ObsSpeedControlF");

        this.startTimer();
    }

    @Override
    public void onPause() {
        this.stopTimer();

        super.onPause();
    }

    @Override
    public PageView getPageView() {
        return PageView.createArticle("kaart.navigatie.melden.flitser", null);
    }
}
