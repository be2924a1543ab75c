/*
 * Shows the map-error menu, which sends nothing itself but opens one of two follow-up screens: the
 * maximum-speed screen or the screen for other map errors. It holds an optional road type in its
 * arguments and passes it on to the maximum-speed screen. Follow-up screens open through
 * showFragment, which replaces this one and adds it to the back stack, so going back returns here.
 */
package nl.elletec.routeradar.__legacy__.ui.observation;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.net.analytics.PageView;

public class MapErrorObservationFragment
        extends ObservationFragment {
    /**
     * A null road type is left out of the bundle, so getString("road-type") later yields null and
     * MaxSpeedObservationFragment receives null too.
     */
    public static MapErrorObservationFragment newInstance(String roadType, boolean dayColorScheme) {
        MapErrorObservationFragment fragment = new MapErrorObservationFragment();
        Bundle arguments = new Bundle();
        if (roadType != null)
            arguments.putString("road-type", roadType);
        arguments.putBoolean("day-color-scheme", dayColorScheme);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(this.dayScheme ? R.layout.legacy_observation_send_map_error_fragment_day : R.layout.legacy_observation_send_map_error_fragment_night, viewGroup, false);

        // Also builds the lane group, and wires the send button if the layout has one;
        // findViewById returns null otherwise and the wiring is skipped.
        this.setupRadioGroup(view);

        this.startCountdown(view, R.id.observationAutoCloseTextView, 10);

        Button button = (Button) view.findViewById(R.id.observationMapErrorMaxSpeed);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read from the arguments at click time, so it is whatever newInstance stored;
                // with no arguments it stays null.
                String roadType = null;
                Bundle arguments = MapErrorObservationFragment.this.getArguments();
                if (arguments != null)
                    roadType = arguments.getString("road-type");
                MapErrorObservationFragment.this.showFragment(
                        MaxSpeedObservationFragment.newInstance(roadType, MapErrorObservationFragment.this.dayScheme));
            }
        });

        button = (Button) view.findViewById(R.id.observationMapErrorOther);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the colour scheme is passed, because newInstance of the other-error screen
                // takes no road type.
                MapErrorObservationFragment.this.showFragment(
                        MapErrorOtherObservationFragment.newInstance(MapErrorObservationFragment.this.dayScheme));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = this.getActivity();
        UiUtils.setTitleWithFont(activity, activity.getActionBar(), this.getString(R.string.title_observation_map_error));
    }

    @Override
    public void onResume() {
        super.onResume();

        Crashlytics.getInstance();
        Crashlytics.log("ObsMapErrorF");

        // The countdown runs on this menu too; if it expires, the screen closes without sending.
        this.startTimer();
    }

    @Override
    public void onPause() {
        this.stopTimer();

        super.onPause();
    }

    @Override
    public PageView getPageView() {
        return PageView.createIndex("kaart.navigatie.melden.kaartfout");
    }
}
