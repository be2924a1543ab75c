/*
 * Runs helper setup and then the inventory query, used by PurchaseManager while setup has not yet
 * been seen to complete; setSequential(true) keeps the query from starting before setup.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.operation.OperationGroup;

import java.util.List;

import nl.elletec.routeradar.__legacy__.net.purchases.util.IabHelper;

public class InventoryQueryGroup extends OperationGroup {

	public InventoryQueryGroup(ModelSource incomingSource, IabHelper helper, List<String> skus) {
		super(incomingSource, false);
		setSequential(true);
		addOperation(new IabSetupOperation(incomingSource, helper));
		addOperation(new InventoryQueryOperation(incomingSource, helper, skus));
	}

}
