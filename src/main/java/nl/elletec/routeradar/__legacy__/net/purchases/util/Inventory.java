package nl.elletec.routeradar.__legacy__.net.purchases.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a store query found: the owned items and the listed products, each by sku.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, PurchaseProduct> products = new HashMap<String, PurchaseProduct>();

	/**
	 * Returns null when the sku is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * Returns null when the store did not list the sku.
	 */
	public PurchaseProduct getProduct(String sku) {
		return products.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// Keyed by sku, so a second purchase of the same sku replaces the first and only one entry
		// per sku is kept.
		purchases.put(purchase.getSku(), purchase);
	}

	void addProduct(PurchaseProduct product) {
		products.put(product.getSku(), product);
	}

}
