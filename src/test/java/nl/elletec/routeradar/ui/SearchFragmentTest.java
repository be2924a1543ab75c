/*
 * Runs the app under Robolectric: after Backend.signUp, it launches MainActivity, opens the
 * destination entry, searches for "utrecht" and picks the "Utrecht" result. It then checks that
 * the pick became the route end in MainApplication's route content and in the destination field,
 * and that the route button is shown.
 */
package nl.elletec.routeradar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.screens.map.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * The route end is held behind a static accessor, so it is cleared after each test and not
     * left set for the next one.
     */
    @After
    public void clearTheDestination() {
        MainApplication.getRouteContent().setEnd(null);
    }

    @Test
    public void aPlaceFoundAndChosenBecomesTheDestination() {
        Backend.signUp();
        final MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        activity.findViewById(R.id.navigate_destination_location_item).findViewById(R.id.entry).performClick();
        // Waits for the screen to become a SearchFragment, because the next line reads that
        // screen's view.
        Backend.await(() -> Backend.screen(activity) instanceof SearchFragment);

        final View search = Backend.screen(activity).getView();
        ((TextView) search.findViewById(R.id.entry)).setText("utrecht");
        Backend.await(() -> Backend.findText(search, "Oudegracht, Utrecht") != null);
        assertNotNull(Backend.findText(search, activity.getString(R.string.places_header_found)));

        // Choosing the result must return to a MapFragment before the route end and the
        // destination field are checked.
        Backend.clickText(search, "Utrecht");
        Backend.await(() -> Backend.screen(activity) instanceof MapFragment);
        assertEquals("Utrecht", MainApplication.getRouteContent().getEnd().getName());
        View destination = activity.findViewById(R.id.navigate_destination_location_item);
        assertEquals("Utrecht", ((TextView) destination.findViewById(R.id.entry)).getText().toString());
        assertTrue(activity.findViewById(R.id.navigate_route_action_button).isShown());
    }
}
