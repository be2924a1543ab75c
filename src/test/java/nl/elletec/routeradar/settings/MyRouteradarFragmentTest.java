/*
 * Tests choosing a home in My Routeradar and using it elsewhere. The helpers type a query in the
 * search screen, wait until the wanted place is listed, click it and wait until the home row shows
 * it. The test sets home twice, checks that the server then holds a single home destination with
 * the second street, and checks that the map's destination search marks that place with the home
 * label.
 */
package nl.elletec.routeradar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.ui.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class MyRouteradarFragmentTest {

    /** Types the query in the search screen and waits for the place to be listed. */
    private static View search(final MainActivity activity, String query, final String place) {
        // The search screen must be on top before its entry field is looked up.
        Backend.await(() -> Backend.screen(activity) instanceof SearchFragment);
        final View search = Backend.screen(activity).getView();
        ((TextView) search.findViewById(R.id.entry)).setText(query);
        // Waits until a view under the search screen shows exactly the place text.
        Backend.await(() -> Backend.findText(search, place) != null);
        return search;
    }

    /** Picks the place as home in My Routeradar and waits until its row shows it. */
    private static void setHome(final MainActivity activity, String query, final String place) {
        // The home row opens the search screen that search() waits for.
        activity.findViewById(R.id.settings_my_routeradar_destinations_home).performClick();
        Backend.clickText(search(activity, query, place), place);
        // Picking a place returns to My Routeradar; the home row is looked up again in its fresh
        // view.
        Backend.await(() -> Backend.screen(activity) instanceof MyRouteradarFragment);
        final View home = Backend.screen(activity).getView().findViewById(R.id.settings_my_routeradar_destinations_home);
        Backend.await(() -> Backend.findText(home, place) != null);
    }

    @Test
    public void theHomeChosenInSearchIsStoredAtTheServerAndOfferedAsAPlace() {
        String email = Backend.signUp();
        final MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        BottomNavigationView navigation = activity.findViewById(R.id.main_navigation);
        navigation.setSelectedItemId(R.id.navigation_settings);
        activity.findViewById(R.id.settings_my_routeradar).performClick();
        Backend.await(() -> Backend.screen(activity) instanceof MyRouteradarFragment);

        setHome(activity, "damrak", "Damrak, Amsterdam");
        // Setting home a second time replaces the first one rather than adding another
        // destination.
        setHome(activity, "oudegracht", "Oudegracht, Utrecht");
        List<JsonObject> destinations = Backend.server().getDestinations(email);
        assertEquals(1, destinations.size());
        assertEquals("home", destinations.get(0).get("type").getAsString());
        // The stored address has the street of the second place picked.
        assertEquals("Oudegracht", destinations.get(0).getAsJsonObject("address").get("street_name").getAsString());

        // Back leaves My Routeradar before the map tab is chosen.
        activity.onBackPressed();
        navigation.setSelectedItemId(R.id.navigation_map);
        // The destination entry on the map page opens the same search screen.
        activity.findViewById(R.id.navigate_destination_location_item).findViewById(R.id.entry).performClick();
        View search = search(activity, "Oudegracht", "Oudegracht, Utrecht");
        // The result for the home place carries the home label as well.
        assertNotNull(Backend.findText(search, activity.getString(R.string.favorite_destination_home_label)));
    }
}
