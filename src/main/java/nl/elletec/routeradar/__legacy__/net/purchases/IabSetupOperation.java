/*
 * Wraps the helper's asynchronous setup as an operation: execute starts setup with this object as
 * the listener, and the callback stores the IabResult as the response, then finishes or fails with
 * an IabFailure. PurchaseManager sets setupComplete when it is told this operation finished.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.operation.AsyncOperation;

import nl.elletec.routeradar.__legacy__.net.purchases.util.IabFailure;
import nl.elletec.routeradar.__legacy__.net.purchases.util.IabHelper;
import nl.elletec.routeradar.__legacy__.net.purchases.util.IabResult;

public class IabSetupOperation extends AsyncOperation implements IabHelper.OnIabSetupFinishedListener {

	private final IabHelper helper;

	public IabSetupOperation(ModelSource incomingSource, IabHelper helper) {
		super(incomingSource, false);
		this.helper = helper;
	}

	@Override
	protected void execute() {
		this.helper.startSetup(this);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		this.setResponse(result);
		if (result.isSuccess()) {
			this.finish();
		} else {
			this.fail(new IabFailure(result));
		}
	}
	
}
