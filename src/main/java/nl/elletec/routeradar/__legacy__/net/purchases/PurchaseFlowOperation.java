/*
 * Starts the helper's purchase flow on the given activity and completes when the helper calls
 * back, keeping the resulting Purchase on success. PurchaseManager.onActivityResult forwards
 * activity results to the same helper. The payload is sent with the purchase and kept, so that
 * PurchaseManager can compare it with the developer payload on the returned Purchase.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import android.app.Activity;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.operation.AsyncOperation;

import nl.elletec.routeradar.__legacy__.net.purchases.util.IabFailure;
import nl.elletec.routeradar.__legacy__.net.purchases.util.IabHelper;
import nl.elletec.routeradar.__legacy__.net.purchases.util.IabResult;
import nl.elletec.routeradar.__legacy__.net.purchases.util.Purchase;

public class PurchaseFlowOperation extends AsyncOperation implements IabHelper.OnIabPurchaseFinishedListener {

	/**
	 * Null until a successful callback stores it.
	 */
	private Purchase purchase;
	private final String sku;
	private final String payload;
	private final String itemType;
	private final IabHelper helper;
	private final Activity activity;
	private final int requestCode;

	public PurchaseFlowOperation(ModelSource incomingSource, IabHelper helper, Activity activity, String sku, String itemType, int requestCode, String payload) {
		super(incomingSource, false);
		this.helper = helper;
		this.activity = activity;
		this.sku = sku;
		this.itemType = itemType;
		this.requestCode = requestCode;
		this.payload = payload;
	}

	@Override
	protected void execute() {
		try {
			this.helper.launchPurchaseFlow(activity, sku, itemType, null, requestCode, this, payload);
		} catch (IabHelper.IabException e) {
			this.fail(e);
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// The result is kept as the response in both branches, including when the operation fails.
		this.setResponse(result);
		if (result.isSuccess()) {
			this.purchase = info;
			this.finish();
		} else {
			this.fail(new IabFailure(result));
		}
	}

	public Purchase getPurchase() {
		return purchase;
	}

	/**
	 * Returns the payload given at construction, which PurchaseManager sets to the user's server
	 * id.
	 */
	public String getPayload() {
		return payload;
	}
	
}
