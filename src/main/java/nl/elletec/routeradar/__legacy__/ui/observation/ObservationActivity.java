package nl.elletec.routeradar.__legacy__.ui.observation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.BaseActivity;
import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.net.drive.DriveContext;

/**
 * Hosts the observation screens in R.id.container: first the list of observation types, then the
 * screen of the chosen type. The "payload" extra carries the road type and the day or night scheme.
 */
public class ObservationActivity extends BaseActivity {

    private DriveContext driveContext;
    private String roadType;
    private boolean dayScheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.legacy_observation_activity);

        // The position is taken once, when the user starts to report; without a fix it is null
        // and the observation screens send nothing.
        this.driveContext = DriveContext.currentDriveContext();

        // The caller must put the "payload" bundle. Without it getBundleExtra gives null and the
        // next line throws.
        Bundle payload = this.getIntent().getBundleExtra("payload");
        // Only the map error screen uses the road type. It stays null when the payload has no
        // "road-type".
        this.roadType = payload.getString("road-type");
        // Without the flag the day colours are used.
        this.dayScheme = payload.getBoolean("day-color-scheme", true);

        // On recreation the fragment manager restores the shown screens itself.
        if (savedInstanceState == null)
            this.getFragmentManager().beginTransaction().replace(R.id.container, new ObservationTypeFragment()).commit();
    }

    /**
     * Returns the context taken in onCreate, not a fresh one. After recreation onCreate takes it
     * again, so a restored screen sees the newer context rather than the one it was opened with.
     */
    public DriveContext getDriveContext() {
        return this.driveContext;
    }

    /**
     * Opens the screen for the type at the given position of ObservationTypeFragment's list.
     */
    protected void showObservationType(int position) {
        // The positions follow the order of the labels in ObservationTypeFragment, so reordering
        // one list means reordering the other. Position 4, and any position not listed, opens the
        // map error screen.
        Fragment fragment;
        switch (position) {
        case 0:
            fragment = ObservationTrafficJamFragment.newInstance(this.dayScheme);
            break;
        case 1:
            fragment = SpeedControlObservationFragment.newInstance(this.dayScheme);
            break;
        case 2:
            fragment = DangerRoadObservationFragment.newInstance(this.dayScheme);
            break;
        case 3:
            fragment = DangerWeatherObservationFragment.newInstance(this.dayScheme);
            break;
        default:
            fragment = MapErrorObservationFragment.newInstance(this.roadType, this.dayScheme);
        }

        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        // Only enter and exit animations are given, so popping back to the list runs no animation.
        transaction.setCustomAnimations(R.animator.legacy_fragment_slide_left_enter, R.animator.legacy_fragment_slide_left_exit);
        // Added to the back stack so Back returns to the list of types.
        transaction.replace(R.id.container, fragment).addToBackStack("frag").commit();
    }

    /**
     * The list of observation types, labelled with the titles of their screens.
     */
    public static class ObservationTypeFragment extends ListFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // getActivity is not null here, because onActivityCreated runs while the fragment is
            // attached.
            Activity activity = this.getActivity();
            UiUtils.setTitleWithFont(activity, activity.getActionBar(), this.getString(R.string.title_observation));
            this.setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {
                    this.getString(R.string.title_observation_jam),
                    this.getString(R.string.title_observation_speedcontrol),
                    this.getString(R.string.title_observation_danger_road),
                    this.getString(R.string.title_observation_danger_weather),
                    this.getString(R.string.title_observation_map_error)
            }));
        }

        /**
         * The cast only works while this fragment is hosted by ObservationActivity.
         */
        @Override
        public void onListItemClick(ListView listView, View view, int position, long id) {
            ((ObservationActivity) this.getActivity()).showObservationType(position);
        }
    }
}
