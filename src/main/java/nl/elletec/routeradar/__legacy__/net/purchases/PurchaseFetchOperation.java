/*
 * Lists a user's purchases, "self" by default, and as the Retrofit callback hands the response
 * list to the owning PurchaseCollection; the endpoint's query limits the list to active Android
 * purchases.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import com.zaltaro.model.request.ListResponseCallback;

import nl.elletec.routeradar.net.api.RouteradarApi;

public class PurchaseFetchOperation extends ListResponseCallback<IabPurchase> {

	private final String uid;

	public PurchaseFetchOperation(PurchaseCollection collection) {
        this(collection, "self");
    }

	public PurchaseFetchOperation(PurchaseCollection collection, String uid) {
		super(collection, false);
		this.uid = uid;
	}

	@Override
	protected void execute() {
		RouteradarApi.getInstance().purchasesEndpoint.fetch(uid).enqueue(this);
	}

}
