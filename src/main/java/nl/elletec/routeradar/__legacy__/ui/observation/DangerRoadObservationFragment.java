/*
 * Shows the road-danger report screen, where the user picks one of four hazards and sends it as a
 * "danger" observation with the chosen hazard as subtype. The lane group and send button come from
 * ObservationFragment. newInstance stores the colour scheme in the arguments, and the base
 * onCreate reads it before onCreateView picks the day or night layout. Choosing a hazard enables
 * the send button. startCountdown is called with 10 when the view is built, startTimer in onResume
 * and stopTimer in onPause.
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

public class DangerRoadObservationFragment
        extends ObservationFragment {
    private RadioButtonGroup radioGroup;

    /**
     * Puts the flag under "day-color-scheme", the key ObservationFragment.onCreate reads. Fragment
     * arguments are kept when the fragment is re-created, which constructor parameters are not.
     */
    public static DangerRoadObservationFragment newInstance(boolean dayColorScheme) {
        DangerRoadObservationFragment fragment = new DangerRoadObservationFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("day-color-scheme", dayColorScheme);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(this.dayScheme ? R.layout.legacy_observation_send_danger_road_fragment_day : R.layout.legacy_observation_send_danger_road_fragment_night, viewGroup, false);

        // Must run before the countdown starts so the send button and lane group exist when
        // sendObservation runs.
        this.setupRadioGroup(view);

        this.startCountdown(view, R.id.observationAutoCloseTextView, 10);

        // Each layout id is paired with the string that becomes the observation subtype, so
        // selecting the hole-in-road option makes getSelectedData return "road-hole".
        this.radioGroup = new RadioButtonGroup(view);
        this.radioGroup.addLayoutById(R.id.observationDangerRoadWrongWayDriverRadioButtonLayout, "road-wrong-way-driver");
        this.radioGroup.addLayoutById(R.id.observationDangerRoadObjectOnRoadRadioButtonLayout, "road-object");
        this.radioGroup.addLayoutById(R.id.observationDangerRoadRoadWorksRadioButtonLayout, "road-construction");
        this.radioGroup.addLayoutById(R.id.observationDangerRoadHoleInRoadRadioButtonLayout, "road-hole");
        this.radioGroup.setSelectionListener(new RadioButtonGroup.SelectionListener() {
            @Override
            public void onSelected(View radioButtonView) {
                // setSendButtonEnabled looks the button up through getView(), which is only set
                // once onCreateView has returned; a tap arrives after that, so the lookup can find
                // the button.
                setSendButtonEnabled(true);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        UiUtils.setTitleWithFont(activity, activity.getActionBar(), getString(R.string.title_observation_danger_road));
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.getInstance();
        Crashlytics.log("ObsDangerRoadF");

        this.startTimer();
    }

    @Override
    public void onPause() {
        this.stopTimer();

        super.onPause();
    }

    @Override
    public PageView getPageView() {
        return PageView.createArticle("kaart.navigatie.melden.gevaar.weg", null);
    }

    @Override
    protected void sendObservation() {
        // The type is set each time the observation is sent.
        this.observation.setType("danger");
        String type = this.getSelectedData(this.radioGroup);
        this.observation.setSubtype(type);

        super.sendObservation();
    }
}
