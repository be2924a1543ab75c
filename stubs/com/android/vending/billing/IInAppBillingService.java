/*
 * Stands in for the interface of Google Play's in-app billing service, version 3 and 5
 * (com.android.vending.billing.IInAppBillingService, which the Play Store app serves to an app
 * that binds to it). Answers travel in Bundles under the keys the service uses (RESPONSE_CODE,
 * BUY_INTENT, INAPP_PURCHASE_DATA_LIST, ...). InAppBillingService is the stand-in that implements it.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

/**
 * Unlike the real AIDL interface, this one declares no consumePurchase.
 */
public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

}
