/*
 * Tracks whether the user owns the pro subscription by driving the in-app billing helper through
 * operations and reacting as each one finishes. Fetches and purchases run inside a setup-first
 * group until a setup operation has been seen to finish; after that the single operation runs
 * alone. A finished inventory query sets the pro flag from the inventory. A successful purchase
 * with a matching payload sets pro, updates the application's feature group and adds the purchase
 * to the network store. A forced invalidate disposes the helper and clears this state.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zaltaro.model.content.impl.AbstractContentItem;
import com.zaltaro.model.operation.Operation;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.net.purchases.util.IabHelper;
import nl.elletec.routeradar.__legacy__.net.purchases.util.Inventory;
import nl.elletec.routeradar.__legacy__.net.purchases.util.Purchase;
import nl.elletec.routeradar.__legacy__.net.purchases.util.PurchaseProduct;

public class PurchaseManager extends AbstractContentItem {
	
	/**
	 * productIds is seeded from this id, and PurchaseCollection.hasProPurchase compares against
	 * it.
	 */
	public static String PRO_PRODUCT_ID = "nl.elletec.routeradar.pro";
	
	// Base64-encoded public key used to verify store purchases
	private static final String RSA_KEY_2_1 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	private Inventory inventory;
	private boolean proPurchased;
	private IabPurchase proPurchase;
	/**
	 * Set once a setup operation finishes and cleared by a forced invalidate; it decides whether
	 * fetches and purchases are wrapped in a setup group.
	 */
	private boolean setupComplete;
	private final IabHelper helper;
	private final Context context;
	private final List<String> productIds;
	private final List<String> queryProductIds;
	
	public boolean isProPurchased() {
		return proPurchased;
	}
	
	public PurchaseProduct getProPurchase() {
		return inventory == null ? null : inventory.getProduct("nl.elletec.routeradar.pro");
	}
	
	public PurchaseManager(Context context) {
		this.context = context;
		helper = new IabHelper(this.context, RSA_KEY_2_1);
		helper.enableDebugLogging(false);
		productIds = new ArrayList<String>();
		productIds.add(PRO_PRODUCT_ID);
		queryProductIds = new ArrayList<String>();
		queryProductIds.addAll(productIds);
	}	
	
	public void launchSubscription(Activity activity, int requestCode) {
		this.launchPurchase(activity, PRO_PRODUCT_ID, "subs", requestCode);
	}
	
	/**
	 * Resets proPurchased, then sets it if any known product id has a purchase with state 0 in the
	 * inventory, making the first such purchase proPurchase. A null inventory leaves pro false.
	 * The feature group is updated in every case.
	 */
	private void applyInventory(Inventory inventory) {
		this.inventory = inventory;
		proPurchased = false;
		if (this.inventory != null) {
			for (String pid : productIds) {
				Purchase purchase = this.inventory.getPurchase(pid);
				if (purchase != null && purchase.getPurchaseState() == 0) {
					this.proPurchase = new IabPurchase(purchase);
					this.proPurchased = true;
					break;
				}
			}
		}
		RouteradarApplication.setFeatureGroup(proPurchased);
	}
	
	protected void launchPurchase(final Activity activity, String sku, String itemType, int requestCode) {
		// The user's server id becomes the developer payload, so handleOperationResult can match
		// the returned purchase to this user.
		String uid = RouteradarApplication.getNetworkStore().getUser().getServerId();
		Operation purchaser = setupComplete ? 
				new PurchaseFlowOperation(this, helper, activity, sku, itemType, requestCode, uid) : 
					new PurchaseFlowGroup(this, helper, activity, sku, itemType, requestCode, uid);
		purchaser.start();
	}
	
	@Override
	public void invalidate(boolean forcedInvalidation) {
		if (forcedInvalidation) {
			// The helper is disposed here, so setupComplete is reset to make the next fetch or
			// purchase run setup again.
			helper.dispose();
			setupComplete = false;
			proPurchase = null;
			proPurchased = false;
			inventory = null;
		}
		super.invalidate(forcedInvalidation);
	}
	
	@Override
	protected Operation getFetchOperation(boolean forcedRefresh) {
		return setupComplete ? 
				new InventoryQueryOperation(this, helper, queryProductIds) : 
					new InventoryQueryGroup(this, helper, queryProductIds);
	}
	
	private void handleOperationResult(Operation incomingOperation) {
		if (incomingOperation instanceof InventoryQueryOperation) {
			this.applyInventory(((InventoryQueryOperation) incomingOperation).getInventory());
		} else if (incomingOperation instanceof IabSetupOperation) {
			setupComplete = true;
		} else if (incomingOperation instanceof PurchaseFlowOperation) {
			PurchaseFlowOperation operation = (PurchaseFlowOperation) incomingOperation;
			Purchase purchase = operation.getPurchase();
			String uid = operation.getPayload();
			String sku = purchase.getSku();
			String payload = purchase.getDeveloperPayload();
			// Pro is granted only when the returned SKU is a known pro product and its developer
			// payload equals the user id sent at launch; a purchase carrying a different payload
			// changes nothing.
			if (sku != null && payload != null && payload.equals(uid) && productIds.contains(sku)) {
				proPurchase = new IabPurchase(purchase);
				proPurchased = true;
				RouteradarApplication.setFeatureGroup(proPurchased);
				RouteradarApplication.getNetworkStore().addPurchase(proPurchase);
			}
		}
	}

	@Override
	public void didFinishPartialOperation(Operation parent, Operation partial) {
		// Members of a setup group report here as each one finishes, so setupComplete and the
		// inventory are updated before the whole group ends.
		this.handleOperationResult(partial);
		super.didFinishPartialOperation(parent, partial);
	}
	
	@Override
	public void didFinishOperation(Operation operation) {
		this.handleOperationResult(operation);
		super.didFinishOperation(operation);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the hosting activity's result on to the helper that launched the purchase flow.
		this.helper.handleActivityResult(requestCode, resultCode, data);
	}

}
