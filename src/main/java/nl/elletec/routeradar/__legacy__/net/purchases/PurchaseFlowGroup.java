/*
 * Runs helper setup and then the purchase flow in that order, used by PurchaseManager while setup
 * has not yet been seen to complete. Every constructor argument after the helper goes to
 * PurchaseFlowOperation unchanged.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import android.app.Activity;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.operation.OperationGroup;

import nl.elletec.routeradar.__legacy__.net.purchases.util.IabHelper;

public class PurchaseFlowGroup extends OperationGroup {

	public PurchaseFlowGroup(ModelSource incomingSource, IabHelper helper, Activity activity, String sku, String itemType, int requestCode, String payload) {
		super(incomingSource, false);
		setSequential(true);
		addOperation(new IabSetupOperation(incomingSource, helper));
		addOperation(new PurchaseFlowOperation(incomingSource, helper, activity, sku, itemType, requestCode, payload));
	}

}
