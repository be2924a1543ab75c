package nl.elletec.routeradar.__legacy__.sktools.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.BottomNavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import maps.MapPackageServer;
import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchaseManager;
import nl.elletec.routeradar.__legacy__.sktools.download.manager.MapDownloadManager;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadsListActivityTest {

    /**
     * Each test instance has its own package server; stop() runs after every test.
     */
    private final MapPackageServer packages = new MapPackageServer();

    /** The manager is one per process, made with its application; every test has an application of its own. */
    @Before
    public void forgetTheDownloadManager() {
        // Reflection clears the field named "instance", so the next getInstance builds a manager
        // for this test's application.
        ReflectionHelpers.setStaticField(MapDownloadManager.class, "instance", null);
    }

    @After
    public void stop() {
        packages.stop();
        // The failure test points the package URL at a stopped server through this property, and
        // clearing it keeps the next test from inheriting that.
        System.clearProperty("ngx.packages.url");
        RouteradarApplication.setFeatureOne(false);
    }

    /** A Pro user (a purchase on the server, read with the user) opens the list from the settings page. */
    private static ResourceDownloadsListActivity downloads() {
        // The purchase is keyed on the e-mail that signUp returns and is on the server before the
        // user is read, so the fetch on the next line brings it.
        Backend.server().addPurchase(Backend.signUp(), PurchaseManager.PRO_PRODUCT_ID);
        MainApplication.getAccountManager().getUser().fetch();
        // Waits until the fetched user has turned Pro on, before the settings page is opened.
        Backend.await(MainApplication::isRouteradarPro);
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_settings);
        activity.findViewById(R.id.settings_download_map).performClick();
        // The condition holds at once, but await still idles the main looper once, running what
        // the click posted before started() reads the recorded starts.
        Backend.await(() -> true);
        // started() drains every recorded activity start and returns the one whose component class
        // is the list.
        Intent intent = Backend.started(ResourceDownloadsListActivity.class.getName());
        assertNotNull(intent);
        return Robolectric.buildActivity(ResourceDownloadsListActivity.class, intent).setup().get();
    }

    private static ListView view(ResourceDownloadsListActivity list) {
        return (ListView) list.findViewById(R.id.resourceDownloadsListView);
    }

    private static String text(ResourceDownloadsListActivity list, int position, int id) {
        // getView with a null convertView inflates a new row each call, so the text comes from the
        // adapter's current data rather than from a row on screen.
        return ((TextView) view(list).getAdapter().getView(position, null, view(list)).findViewById(id)).getText().toString();
    }

    private static void click(ResourceDownloadsListActivity list, int position) {
        // The same freshly inflated row is passed, with the position used as both position and id.
        view(list).performItemClick(view(list).getAdapter().getView(position, null, view(list)), position, position);
    }

    private static boolean installed(String code) {
        // Matches on the package name, the code such as "NL" that the download queue stores.
        for (SKPackage mapPackage : SKPackageManager.getInstance().getInstalledPackages()) {
            if (code.equals(mapPackage.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aProUserDownloadsAMapPackage() throws Exception {
        packages.start();
        final ResourceDownloadsListActivity list = downloads();
        // The adapter has one row for each package the package manager reports.
        assertEquals(SKPackageManager.getInstance().getPackages().length, view(list).getAdapter().getCount());
        assertEquals("Nederland", text(list, 0, android.R.id.text1));
        assertEquals(list.getString(R.string.download_maps_not_installed), text(list, 0, android.R.id.text2));

        SharedPreferences store = list.getSharedPreferences("demoAppPrefs", Context.MODE_PRIVATE);
        // the download waits for the manager while the test holds it, so its queued state can be read
        synchronized (MapDownloadManager.getInstance(list)) {
            click(list, 0);
            // While the lock is held, the click has stored "NL" in the queue as a JSON array, but
            // the download itself cannot proceed.
            assertEquals("[\"NL\"]", store.getString("downloadQueue", null));
        }
        // Leaving the synchronized block lets the download run, and the row's second text turns to
        // the installed string once it is done.
        Backend.await(() -> list.getString(R.string.download_maps_installed).equals(text(list, 0, android.R.id.text2)));
        // On completion the queue is stored empty, and the step index is stored as 0 instead of
        // being absent, which would read as -1.
        assertEquals("[]", store.getString("downloadQueue", null));
        assertEquals(0, store.getInt("downloadStepIndex", -1));
        assertTrue(installed("NL"));
    }

    @Test
    public void aFailedDownloadIsDroppedAndReported() throws Exception {
        // the package server's address refuses connections once it has stopped
        packages.start();
        String stopped = packages.getBaseUrl();
        packages.stop();
        // Set before the list is built, so the download of row 1 is sent to the address that
        // refuses connections.
        System.setProperty("ngx.packages.url", stopped);
        final ResourceDownloadsListActivity list = downloads();
        // Row 1 is the package checked below as "BE".
        click(list, 1);
        Backend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(list.getString(R.string.download_maps_download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(list.getString(R.string.download_maps_not_installed), text(list, 1, android.R.id.text2));
        // The failed package is dropped from the queue instead of being kept, so the queue is
        // stored empty.
        assertEquals("[]", list.getSharedPreferences("demoAppPrefs", Context.MODE_PRIVATE).getString("downloadQueue", null));
        assertFalse(installed("BE"));
    }
}
