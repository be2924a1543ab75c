package nl.elletec.routeradar.__legacy__.net.purchases.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it: its sku and its price, formatted in the user's currency.
 */
public class PurchaseProduct {

	private final String sku;
	private final String price;

	public PurchaseProduct(String details) throws JSONException {
		// Details that are not JSON throw. A missing productId or price gives an empty string, not
		// null.
		JSONObject data = new JSONObject(details);
		this.sku = data.optString("productId");
		this.price = data.optString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

}
