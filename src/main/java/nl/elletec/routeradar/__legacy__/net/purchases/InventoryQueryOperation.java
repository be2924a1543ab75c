/*
 * Asks the helper for the inventory of the given SKUs asynchronously and keeps it when the
 * callback reports success; PurchaseManager then reads it through getInventory. A failed result or
 * an IabException thrown by the helper fails the operation instead.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.operation.AsyncOperation;

import java.util.List;

import nl.elletec.routeradar.__legacy__.net.purchases.util.IabFailure;
import nl.elletec.routeradar.__legacy__.net.purchases.util.IabHelper;
import nl.elletec.routeradar.__legacy__.net.purchases.util.IabResult;
import nl.elletec.routeradar.__legacy__.net.purchases.util.Inventory;

public class InventoryQueryOperation extends AsyncOperation implements IabHelper.QueryInventoryFinishedListener {

	/**
	 * Null until a successful callback stores the inventory.
	 */
	private Inventory inventory;
	private final List<String> skus;
	private final IabHelper helper;

	public InventoryQueryOperation(ModelSource incomingSource, IabHelper helper, List<String> skus) {
		super(incomingSource, false);
		this.helper = helper;
		this.skus = skus;
	}

	@Override
	protected void execute() {
		try {
			this.helper.queryInventoryAsync(true, skus, null, this);
		} catch (IabHelper.IabException e) {
			this.fail(e);
		}
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// The IabResult is kept as the response in both branches, so it can still be read when the
		// operation fails.
		this.setResponse(result);
		if (result.isSuccess()) {
			this.inventory = inventory;
			this.finish();
		} else {
			this.fail(new IabFailure(result));
		}
	}
	
	public Inventory getInventory() {
		return inventory;
	}
	
}
