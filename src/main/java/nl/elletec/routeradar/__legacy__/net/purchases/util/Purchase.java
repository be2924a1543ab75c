/*
 * Parses the receipt JSON once, in the constructor, into final fields that the getters return
 * unchanged. The raw receipt string and the signature are kept as given, next to the parsed
 * values.
 */
package nl.elletec.routeradar.__legacy__.net.purchases.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought in the store: the purchase data the store returned (the receipt) and its
 * signature.
 */
public class Purchase {

	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;
	private final String developerPayload;
	private final String token;
	private final String receipt;
	private final String signature;

	/**
	 * A receipt that is not a JSON object throws JSONException. A missing key does not throw:
	 * optString gives an empty string and optLong or optInt give 0, so a receipt without
	 * purchaseState reads as purchased.
	 */
	public Purchase(String receipt, String signature) throws JSONException {
		JSONObject data = new JSONObject(receipt);
		this.sku = data.optString("productId");
		this.purchaseTime = data.optLong("purchaseTime");
		this.purchaseState = data.optInt("purchaseState");
		this.developerPayload = data.optString("developerPayload");
		this.token = data.optString("purchaseToken");
		this.receipt = receipt;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	/**
	 * 0 is purchased, 1 cancelled, 2 refunded.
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
