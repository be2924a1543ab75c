/*
 * Stands in for Google Play's in-app billing service (the Play Store app), which cannot be had
 * here. The real service is reached by binding to com.android.vending.billing.InAppBillingService.BIND;
 * this stand-in is reached through bind(Context). It answers unpaid: it lists no products and holds
 * no purchase and no subscription, and its purchase screen takes no payment. Only a test's own call
 * to addPurchase records an owned item; the stand-in holds no signing key, so the item carries no
 * signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InAppBillingService implements IInAppBillingService {

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	/** Owned items: item type, sku and purchase data, in the order they were added. */
	private static final List<String[]> owned = new ArrayList<String[]>();

	private final Context context;

	private InAppBillingService(Context context) {
		this.context = context;
	}

	public static IInAppBillingService bind(Context context) {
		return new InAppBillingService(context.getApplicationContext());
	}

	/**
	 * Test hook: records an owned item of this type ("inapp" or "subs") and returns its purchase
	 * data, as the store would after a payment.
	 */
	public static synchronized String addPurchase(String type, String sku, String developerPayload) {
		JSONObject data = new JSONObject();
		try {
			data.put("orderId", UUID.randomUUID().toString());
			data.put("productId", sku);
			data.put("purchaseTime", System.currentTimeMillis());
			data.put("purchaseState", 0);
			data.put("developerPayload", developerPayload);
			data.put("purchaseToken", UUID.randomUUID().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.add(new String[] { type, sku, data.toString() });
		return data.toString();
	}

	/** Test hook: forgets every owned item. */
	public static synchronized void clearPurchases() {
		owned.clear();
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/**
	 * No product is listed here, so the details list is empty.
	 */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = response(RESULT_OK);
		// skusBundle is ignored; the real service returns details for each requested sku it sells.
		answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return answer;
	}

	/**
	 * An item already owned cannot be bought again; otherwise the answer holds the intent of the
	 * store's purchase screen.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		synchronized (InAppBillingService.class) {
			for (String[] item : owned) {
				if (item[0].equals(type) && item[1].equals(sku)) {
					return response(RESULT_ITEM_ALREADY_OWNED);
				}
			}
		}
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
		purchase.setPackage("com.android.vending");
		purchase.putExtra("packageName", packageName);
		purchase.putExtra("sku", sku);
		purchase.putExtra("type", type);
		purchase.putExtra("developerPayload", developerPayload);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		// oldSkus is ignored; the real service replaces those subscriptions with the new one.
		return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
	}

	/**
	 * Lists the owned items of the type in one page, each with an empty signature.
	 */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			for (String[] item : owned) {
				if (item[0].equals(type)) {
					skus.add(item[1]);
					data.add(item[2]);
					// The real service signs each item's data; here the signature is always empty.
					signatures.add("");
				}
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

}
