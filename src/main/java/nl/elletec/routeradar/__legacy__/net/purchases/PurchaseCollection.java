/*
 * Holds the user's purchase records from the server. PurchaseFetchOperation refreshes them, and
 * NEW IabPurchase items are added by posting them. Only creation is supported: fetch, destroy and
 * saves of non-NEW items return null. hasProPurchase scans the held items for the pro product id.
 */
package nl.elletec.routeradar.__legacy__.net.purchases;

import android.text.TextUtils;

import com.zaltaro.model.content.ModelEntity;
import com.zaltaro.model.operation.DestroyOperation;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zaltaro.model.operation.FetchOperation;

import nl.elletec.routeradar.net.api.model.PreferenceAwareModelItem;

public class PurchaseCollection extends PreferenceAwareModelItem {

	// 2 hours
	private static final long MAX_PURCHASE_COLLECTION_AGE = 7200 * 1000L;
    
    public boolean hasProPurchase() {
        // The double cast lets this collection be iterated as IabPurchase items; each element must
        // be one, or the loop throws ClassCastException.
        for (IabPurchase purchase : (Iterable<IabPurchase>) (Iterable) this) {
            if (TextUtils.equals(PurchaseManager.PRO_PRODUCT_ID, purchase.getProductId())) {
                return true;
            }
        }
        return false;
    }

	@Override
	public ListFetchOperation createSyncer(boolean force) {
		return new PurchaseFetchOperation(this);
	}

	@Override
	public SaveOperation createSaveOperation(ModelEntity item) {
		IabPurchase purchase = (IabPurchase) item;
		switch (purchase.getState()) {
		case NEW:
			return new PurchaseCreateOperation(purchase);

		default:
			return null;
		}
	}

	@Override
	public long getExpirationTime() {
		return MAX_PURCHASE_COLLECTION_AGE;
	}

	@Override
	public FetchOperation createFetchOperation(ModelEntity collection) {
		return null;
	}

	@Override
	public DestroyOperation createDestroyOperation(ModelEntity item) {
		return null;
	}

}
