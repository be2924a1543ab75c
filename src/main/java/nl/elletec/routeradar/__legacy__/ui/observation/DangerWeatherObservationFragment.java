/*
 * Shows the weather-danger report screen with two choices, fog and slippery road, each labelled
 * with a styled title and subtitle. The colour scheme from the arguments picks the layout, and
 * setupRadioGroup wires the send button and the lane choice. Picking an option enables sending.
 * sendObservation sets a "danger" type with the chosen option's data as subtype, and the base
 * class then stores the report and closes the activity. startTimer runs in onResume and stopTimer
 * in onPause.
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

public class DangerWeatherObservationFragment
        extends ObservationFragment {
    private RadioButtonGroup radioGroup;

    public static DangerWeatherObservationFragment newInstance(boolean dayColorScheme) {
        DangerWeatherObservationFragment fragment = new DangerWeatherObservationFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("day-color-scheme", dayColorScheme);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(
                this.dayScheme ?
                        R.layout.legacy_observation_send_danger_weather_fragment_day :
                        R.layout.legacy_observation_send_danger_weather_fragment_night,
                viewGroup,
                false
        );

        // Called before the option group is built: it attaches the send button to sendObservation
        // and creates the separate lane group whose value becomes the observation's direction.
        this.setupRadioGroup(view);

        this.startCountdown(view, R.id.observationAutoCloseTextView, 10);

        // setOptionLabel joins title and subtitle with a line break and gives each part its own
        // day or night text style, so the two strings are fetched here as plain text.
        this.setOptionLabel(
                view,
                R.id.observationDangerWeatherFogTextView,
                getString(R.string.observation_danger_weather_visibility_button_text),
                getString(R.string.observation_danger_weather_visibility_subtitle_button_text)
        );
        this.setOptionLabel(
                view,
                R.id.observationDangerWeatherSlipperyRoadTextView,
                getString(R.string.observation_danger_weather_slippery_road_button_text),
                getString(R.string.observation_danger_weather_slippery_road_subtitle_button_text)
        );

        // The fog option yields subtype "weather-fog" and the slippery-road option
        // "weather-road-slippery"; these strings are what the report carries.
        this.radioGroup = new RadioButtonGroup(view);
        this.radioGroup.addLayoutById(R.id.observationDangerWeatherFogRadioButtonLayout, "weather-fog");
        this.radioGroup.addLayoutById(R.id.observationDangerWeatherSlipperyRoadButtonLayout, "weather-road-slippery");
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

        Activity activity = getActivity();
        UiUtils.setTitleWithFont(activity, activity.getActionBar(), getString(R.string.title_observation_danger_weather));
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.getInstance();
        Crashlytics.log("ObsDangerWeatherF");

        this.startTimer();
    }

    @Override
    public void onPause() {
        this.stopTimer();

        super.onPause();
    }

    @Override
    public PageView getPageView() {
        return PageView.createArticle("kaart.navigatie.melden.gevaar.weer", null);
    }

    @Override
    protected void sendObservation() {
        // Weather choices share the "danger" type with the road hazards, so only the subtype tells
        // them apart.
        this.observation.setType("danger");
        String type = this.getSelectedData(this.radioGroup);
        this.observation.setSubtype(type);

        super.sendObservation();
    }
}
