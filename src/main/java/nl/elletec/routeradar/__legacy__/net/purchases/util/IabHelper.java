package nl.elletec.routeradar.__legacy__.net.purchases.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): sets up the connection, queries the
 * owned items and the listed products, and runs a purchase. Every purchase the store returns is
 * checked against the app's public key; one whose signature does not verify is not handed on.
 */
public class IabHelper {

	/**
	 * Codes from the store. The IABHELPER codes below are set by this helper itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_NOT_SET_UP = -1007;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String TAG = "IabHelper";

	private final Context context;
	private final String publicKey;
	/**
	 * Inventory results are posted through this handler, so their listeners run on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private IInAppBillingService service;
	private boolean debugLogging;
	private boolean subscriptionsSupported;

	// the purchase waiting for its activity result
	private int purchaseRequestCode;
	/**
	 * Set only while a purchase screen is open. It is cleared when that screen's result is
	 * handled, when the screen fails to open, and on dispose.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static class IabException extends Exception {

		private final IabResult result;

		public IabException(int response, String message) {
			this(new IabResult(response, message));
		}

		public IabException(IabResult result) {
			super(result.getMessage());
			this.result = result;
		}

		public IabResult getResult() {
			return result;
		}
	}

	/**
	 * @param base64PublicKey The app's public key (X.509, Base64) that store purchases are signed
	 *                        for
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		this.debugLogging = enable;
	}

	/**
	 * Connects to the store and checks that it bills this app. The listener is told at once; a
	 * helper that is already set up reports success again.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		if (service != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Already set up."));
			return;
		}
		IInAppBillingService connected = InAppBillingService.bind(context);
		if (connected == null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
			return;
		}
		try {
			// Version 3 in-app billing must be supported, or setup ends with the store's own code.
			int response = connected.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported."));
				return;
			}
			// Subscriptions are optional: without them, only subscription queries and purchases
			// are turned off.
			subscriptionsSupported = connected.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
		} catch (RemoteException e) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup."));
			return;
		}
		// Set only after every check passes, so a failed setup leaves the helper unset, and
		// startSetup can run again.
		service = connected;
		logDebug("Setup done, subscriptions supported: " + subscriptionsSupported);
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Lets go of the store; a purchase still waiting for its result is forgotten.
	 */
	public void dispose() {
		// Afterwards store calls throw IABHELPER_NOT_SET_UP until setup runs again, and
		// handleActivityResult ignores a late purchase result.
		service = null;
		purchaseListener = null;
	}

	/**
	 * Queries the owned items and, when asked, the products of both types, on a thread of its own.
	 * The listener is told on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, final List<String> subsSkus,
			final QueryInventoryFinishedListener listener) throws IabException {
		checkSetUp();
		// Captured before the thread starts, so a dispose meanwhile does not take the store away
		// from the query.
		final IInAppBillingService store = service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(store, querySkuDetails, itemSkus, subsSkus);
				} catch (IabException e) {
					// On failure the inventory stays null, and the listener gets the error result.
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}, TAG).start();
	}

	/**
	 * Takes the store the caller saw set up, so a dispose() meanwhile does not cut the query off.
	 */
	private Inventory queryInventory(IInAppBillingService store, boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus)
			throws IabException {
		Inventory inventory = new Inventory();
		try {
			queryPurchases(store, inventory, ITEM_TYPE_INAPP);
			if (querySkuDetails) {
				queryProducts(store, inventory, ITEM_TYPE_INAPP, itemSkus);
			}
			// Subscriptions are read only when setup found them supported.
			if (subscriptionsSupported) {
				queryPurchases(store, inventory, ITEM_TYPE_SUBS);
				if (querySkuDetails) {
					queryProducts(store, inventory, ITEM_TYPE_SUBS, subsSkus);
				}
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Bad JSON while querying the inventory.");
		}
		return inventory;
	}

	/**
	 * Opens the store's purchase screen for the sku; the result comes back to the activity's
	 * onActivityResult, which must pass it to handleActivityResult. A store that refuses at once
	 * makes this throw.
	 *
	 * @param oldSkus Subscriptions the new one replaces, or null
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) throws IabException {
		checkSetUp();
		if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
			throw new IabException(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		}
		try {
			// Replacing subscriptions uses API version 5; a plain purchase uses version 3.
			Bundle answer = oldSkus == null || oldSkus.isEmpty()
					? service.getBuyIntent(3, context.getPackageName(), sku, itemType, developerPayload)
					: service.getBuyIntentToReplaceSkus(5, context.getPackageName(), oldSkus, sku, itemType, developerPayload);
			int response = getResponseCode(answer);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Unable to buy " + sku + ".");
			}
			// BUY_INTENT is read only after an OK code.
			PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
			// Recorded before the screen opens, so handleActivityResult can match the result to
			// this purchase.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The screen never opened, so no result will come for this listener.
			purchaseListener = null;
			throw new IabException(IABHELPER_SEND_INTENT_FAILED, "Failed to open the purchase screen.");
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase.");
		}
	}

	/**
	 * Takes the result of the store's purchase screen and tells the purchase listener.
	 *
	 * @return False when the result is not the one of the running purchase
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Another request code, or no purchase waiting, is left to the caller.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener is told, so a repeated result is not reported twice.
		purchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Cancel is checked first, so a cancelled screen reports as cancelled whatever data it
		// returns.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(getResponseCode(data.getExtras()), "Purchase failed.");
		} else {
			String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A Purchase is built only from data whose signature verifies; otherwise it stays
			// null.
			if (!verify(receipt, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
			} else {
				try {
					purchase = new Purchase(receipt, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Reads the owned items of a type, page by page. One item whose signature does not verify
	 * fails the whole query.
	 */
	private void queryPurchases(IInAppBillingService store, Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
		String continuationToken = null;
		// Pages are read until the store returns no continuation token; an empty token also ends
		// the loop.
		do {
			Bundle answer = store.getPurchases(3, context.getPackageName(), itemType, continuationToken);
			int response = getResponseCode(answer);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error querying owned items.");
			}
			ArrayList<String> receipts = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Receipts and signatures pair up by index, so lists of unequal size cannot be
			// checked.
			if (receipts == null || signatures == null || receipts.size() != signatures.size()) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "Owned items answer is incomplete.");
			}
			for (int i = 0; i < receipts.size(); i++) {
				// One bad signature throws away the whole query, including items already read from
				// earlier pages.
				if (!verify(receipts.get(i), signatures.get(i))) {
					throw new IabException(IABHELPER_VERIFICATION_FAILED, "Owned item signature verification failed.");
				}
				inventory.addPurchase(new Purchase(receipts.get(i), signatures.get(i)));
			}
			continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
	}

	/**
	 * Reads the store's details of the skus; no skus, no query.
	 */
	private void queryProducts(IInAppBillingService store, Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException, IabException {
		if (skus == null || skus.isEmpty()) {
			return;
		}
		Bundle query = new Bundle();
		// Copied into an ArrayList, the type the Bundle method takes.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle answer = store.getSkuDetails(3, context.getPackageName(), itemType, query);
		int response = getResponseCode(answer);
		ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
		if (response != BILLING_RESPONSE_RESULT_OK || details == null) {
			// A missing list with an OK code counts as a bad response.
			throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying products.");
		}
		for (String detail : details) {
			inventory.addProduct(new PurchaseProduct(detail));
		}
	}

	/**
	 * True only when the signature is an RSA/SHA-1 signature of the data made with the private half
	 * of the app's public key. Missing data, a missing signature or a key that cannot be read
	 * verify nothing.
	 */
	private boolean verify(String data, String signature) {
		if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(publicKey)) {
			return false;
		}
		try {
			// Bad Base64 throws IllegalArgumentException, which is caught below as not verified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the receipt text exactly as received.
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Signature not verified: " + e);
			return false;
		}
	}

	/**
	 * The store leaves the code out on success.
	 */
	private static int getResponseCode(Bundle answer) {
		Object code = answer == null ? null : answer.get("RESPONSE_CODE");
		// A missing code, or a missing bundle, counts as OK. A present code is read as any Number,
		// such as an Integer or a Long.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private void checkSetUp() throws IabException {
		// Every store call except setup checks this first.
		if (service == null) {
			throw new IabException(IABHELPER_NOT_SET_UP, "Billing is not set up.");
		}
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}

}
