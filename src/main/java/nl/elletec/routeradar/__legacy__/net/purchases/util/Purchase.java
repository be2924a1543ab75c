package nl.elletec.routeradar.__legacy__.net.purchases.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature over it.
 */
public class Purchase {

	private final String receipt;
	private final String signature;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;
	private final String developerPayload;
	private final String token;

	public Purchase(String receipt, String signature) throws JSONException {
		this.receipt = receipt;
		this.signature = signature;
		JSONObject json = new JSONObject(receipt);
		this.sku = json.optString("productId");
		this.purchaseTime = json.optLong("purchaseTime");
		this.purchaseState = json.optInt("purchaseState");
		this.developerPayload = json.optString("developerPayload");
		this.token = json.optString("token", json.optString("purchaseToken"));
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	/**
	 * @return 0 for purchased, 1 for cancelled, 2 for refunded
	 */
	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getSignature() {
		return signature;
	}
}
