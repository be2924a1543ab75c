/*
 * Checks which screen MainActivity shows on launch with and without an account, that an action
 * string picks the pager's page, that the bottom navigation and a posted AppEvent switch pages,
 * and that tokens revoked on the server bring the start screen back. Each test sets up its state
 * through Backend and reads the shown screen through Backend.screen.
 */
package nl.elletec.routeradar.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.application.events.AppEvent;
import nl.elletec.routeradar.application.events.EventBus;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.screens.map.MapFragment;
import nl.elletec.routeradar.start.StartFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ViewPager pager(MainActivity activity) {
        // The pager sits in the view of the current screen; its current item is the page index the
        // tests check.
        return Backend.screen(activity).getView().findViewById(R.id.main_pager);
    }

    @Test
    public void firstStartWithoutAnAccountShowsTheStartScreen() {
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        assertTrue(Backend.screen(activity) instanceof StartFragment);
    }

    @Test
    public void signedInTheMainScreenShowsTheMapTabAndTheTrafficListActionTheList() {
        Backend.signUp();
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        assertTrue(Backend.screen(activity) instanceof MapFragment);
        // Page 0 is the map tab.
        assertEquals(0, pager(activity).getCurrentItem());

        // A second launch with this action opens page 1.
        activity = Backend.launch("nl.elletec.routeradar.main.trafficlist");
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void theBottomNavigationSwitchesPages() {
        Backend.signUp();
        final MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        BottomNavigationView navigation = Backend.screen(activity).getView()
                .findViewById(R.id.main_navigation);
        // Selecting the settings item moves the pager straight to page 3, with no wait.
        navigation.setSelectedItemId(R.id.navigation_settings);
        assertEquals(3, pager(activity).getCurrentItem());

        Bundle bundle = new Bundle();
        // The item id travels in the bundle under this key; page 2 is only set once the bus
        // delivers the event, hence the wait.
        bundle.putInt("BOTTOM_NAVIGATION_ITEM_ID", R.id.navigation_notifications);
        EventBus.getInstance().post(new AppEvent(AppEvent.EventType.SELECT_BOTTOM_NAVIGATION_ITEM, bundle));
        Backend.await(() -> pager(activity).getCurrentItem() == 2);
    }

    @Test
    public void aSessionThatExpiresOnTheServerBringsTheStartScreenBack() {
        String email = Backend.signUp();
        final MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        assertTrue(Backend.screen(activity) instanceof MapFragment);

        // The revocation is only noticed on the next token fetch, which must log the account out
        // and return to the start screen.
        Backend.server().revokeTokens(email);
        MainApplication.getAccountManager().getToken().fetch();
        Backend.await(() -> Backend.screen(activity) instanceof StartFragment);
        assertTrue(MainApplication.getAccountManager().isLoggedOut());
    }
}
