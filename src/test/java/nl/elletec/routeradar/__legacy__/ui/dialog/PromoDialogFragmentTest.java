package nl.elletec.routeradar.__legacy__.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import nl.elletec.routeradar.Backend;
import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.purchases.PurchaseManager;
import nl.elletec.routeradar.__legacy__.sktools.download.ResourceDownloadsListActivity;
import nl.elletec.routeradar.activities.main.MainActivity;
import nl.elletec.routeradar.application.main.MainApplication;
import nl.elletec.routeradar.net.auth.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class PromoDialogFragmentTest {

    @After
    public void forgetPurchases() {
        // Removes the purchase that aPaidStoreAnswerWithoutTheAppsSignatureIsRefused adds, so the
        // next test's store starts with none.
        InAppBillingService.clearPurchases();
        RouteradarApplication.setFeatureGroup(false);
        RouteradarApplication.setFeatureOne(false);
    }

    /** Starts the app and shows the settings page. */
    private static MainActivity settings() {
        MainActivity activity = Backend.launch(Intent.ACTION_MAIN);
        ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_settings);
        return activity;
    }

    /** The dialog shown, or null. */
    private static BaseDialog dialog(Activity activity) {
        // Reads the framework FragmentManager (android.app.Fragment), not the support one that
        // Backend.screen uses; isAdded skips a dialog that is still listed but no longer added.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof BaseDialog && fragment.isAdded()) {
                return (BaseDialog) fragment;
            }
        }
        return null;
    }

    private static PromoDialogFragment promo(Activity activity) {
        // Null when no dialog is shown, or when a different BaseDialog is shown, such as the
        // offline alert.
        return dialog(activity) instanceof PromoDialogFragment ? (PromoDialogFragment) dialog(activity) : null;
    }

    private static String text(BaseDialog dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** Opens the promo from the settings page, buys, and waits for the store's purchase screen. */
    private static ShadowActivity.IntentSenderRequest buy(final MainActivity activity) {
        activity.findViewById(R.id.settings_routeradar_pro).performClick();
        Backend.await(() -> promo(activity) != null);
        promo(activity).getView().findViewById(R.id.routeradarDialogRightButton).performClick();
        // The buy ends by starting an intent sender for a result, which Robolectric records
        // instead of launching.
        Backend.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    @Test
    public void theBuyEndsUnpaidAndProStaysLocked() {
        Backend.signUp();
        final MainActivity activity = settings();
        ShadowActivity.IntentSenderRequest request = buy(activity);
        // callOnActivityResult must echo this request code back, so that the result reaches the
        // activity's handling for this request.
        assertEquals(1009, request.requestCode);
        // the store's purchase screen is asked for the subscription, for this user
        Intent store = Backend.started("com.android.vending.billing.PURCHASE");
        assertEquals(PurchaseManager.PRO_PRODUCT_ID, store.getStringExtra("sku"));
        assertEquals("subs", store.getStringExtra("type"));
        // The developer payload is the user's server id, which ties the purchase to this account.
        assertEquals(MainApplication.getAccountManager().getUser().getServerId(), store.getStringExtra("developerPayload"));
        // which takes no payment here: the user goes back
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        // The cancelled result closes the promo.
        Backend.await(() -> promo(activity) == null);
        assertFalse(MainApplication.isRouteradarPro());

        // offline mode stays off and the promo comes instead
        activity.findViewById(R.id.settings_offline).performClick();
        Backend.await(() -> promo(activity) != null);
        // The offline switch stays unchecked.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.settings_offline_switch)).isChecked());
        assertFalse(MainApplication.isOfflineEnabled());
        promo(activity).dismiss();
        Backend.await(() -> promo(activity) == null);

        // so do the map downloads
        activity.findViewById(R.id.settings_download_map).performClick();
        Backend.await(() -> promo(activity) != null);
        // Null means no start of the list was recorded; started() also empties the record.
        assertNull(Backend.started(ResourceDownloadsListActivity.class.getName()));
    }

    @Test
    public void aPaidStoreAnswerWithoutTheAppsSignatureIsRefused() {
        Backend.signUp();
        final MainActivity activity = settings();
        ShadowActivity.IntentSenderRequest request = buy(activity);
        Intent store = Backend.started("com.android.vending.billing.PURCHASE");
        String receipt = InAppBillingService.addPurchase("subs", PurchaseManager.PRO_PRODUCT_ID,
                store.getStringExtra("developerPayload"));
        Intent answer = new Intent();
        // RESPONSE_CODE 0 together with RESULT_OK presents the purchase as paid.
        answer.putExtra("RESPONSE_CODE", 0);
        answer.putExtra("INAPP_PURCHASE_DATA", receipt);
        answer.putExtra("INAPP_DATA_SIGNATURE", "");
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
        Backend.await(() -> promo(activity) == null);
        // Pro stays off, so the app refused this receipt.
        assertFalse(MainApplication.isRouteradarPro());
    }

    @Test
    public void aPurchaseOnTheServerTurnsProOnWhenTheUserIsRead() {
        Backend.server().addPurchase(Backend.signUp(), PurchaseManager.PRO_PRODUCT_ID);
        // as after a log in: reading the user brings the purchases
        AccountManager accounts = MainApplication.getAccountManager();
        accounts.getUser().fetch();
        // isRouteradarPro itself is the await condition, polled until the user fetch turns Pro on.
        Backend.await(MainApplication::isRouteradarPro);

        final MainActivity activity = settings();
        activity.findViewById(R.id.settings_routeradar_pro).performClick();
        Backend.await(() -> promo(activity) != null);
        // With Pro active, the promo shows the active detail text instead of the offer.
        assertEquals(activity.getString(R.string.promo_routeradar_pro_active_detail),
                text(promo(activity), R.id.routeradarDialogDetailTextView));
        promo(activity).dismiss();
        // Waits for any dialog to close, not only the promo, because the next dialog expected is a
        // different one.
        Backend.await(() -> dialog(activity) == null);

        // offline mode can be switched on, and then the map downloads ask to go online first
        activity.findViewById(R.id.settings_offline).performClick();
        // Checked straight after the click, without running the looper.
        assertTrue(MainApplication.isOfflineEnabled());
        activity.findViewById(R.id.settings_download_map).performClick();
        Backend.await(() -> dialog(activity) != null);
        // The dialog is now the offline alert, not the promo, so dialog() is used rather than
        // promo().
        assertEquals(activity.getString(R.string.offline_requires_online_alert_title),
                text(dialog(activity), R.id.routeradarDialogHeadingTextView));
        // No start of the list was recorded either.
        assertNull(Backend.started(ResourceDownloadsListActivity.class.getName()));
    }
}
