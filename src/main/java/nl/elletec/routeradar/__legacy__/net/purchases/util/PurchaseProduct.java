package nl.elletec.routeradar.__legacy__.net.purchases.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the store offers, from its SKU details.
 */
public class PurchaseProduct {

	private final String sku;
	private final String price;
	private final String title;
	private final String description;

	public PurchaseProduct(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		this.sku = details.optString("productId");
		this.price = details.optString("price");
		this.title = details.optString("title");
		this.description = details.optString("description");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
