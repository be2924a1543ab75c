/*
 * Posts one IabPurchase to a user's purchases endpoint, using "self" unless a uid is given, and as
 * the Retrofit callback receives the record the server stored.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import com.zaltaro.model.request.RecordResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class PurchaseCreateOperation extends RecordResponseCallback<IabPurchase> {

	private final String uid;
	
	public PurchaseCreateOperation(IabPurchase response) {
		this(response, "self");
	}
	
	public PurchaseCreateOperation(IabPurchase response, String uid) {
		super(response);
		this.uid = uid;
	}

	@Override
	protected void execute() {
		RouteradarApi.getInstance().purchasesEndpoint.create(uid, (IabPurchase)  getTargetItem()).enqueue(this);
	}

}
