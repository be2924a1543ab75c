package nl.elletec.routeradar.__legacy__.net.purchases.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The products and purchases the store reported, by SKU.
 */
public class Inventory {

	private final Map<String, PurchaseProduct> products = new HashMap<String, PurchaseProduct>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public PurchaseProduct getProduct(String sku) {
		return products.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addProduct(PurchaseProduct product) {
		products.put(product.getSku(), product);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
