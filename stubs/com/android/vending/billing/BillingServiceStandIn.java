/*
 * Stand-in for the Play Store's in-app billing service (API 3, in-app products only), which can't
 * run here. It sells only the products a caller adds and takes no payment by itself: a buy intent
 * opens a purchase screen, and the purchase goes through only when the caller pays on that screen
 * (pay), which gives back the result the Play Store's screen would return. Purchase data is signed
 * (SHA1withRSA) with a key pair made for this instance.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	/** Action of the purchase screen that a buy intent opens. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final String INAPP = "inapp";

	private final Context mContext;
	private final KeyPair mKeys;
	private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	/** sku -> {purchase data, signature, token} of each owned, unconsumed product */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private int mOrders;

	public BillingServiceStandIn(Context context) throws GeneralSecurityException {
		mContext = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		mKeys = generator.generateKeyPair();
	}

	/** Puts an in-app product on sale, e.g. addProduct("coins", "¥120", "JPY"). */
	public synchronized void addProduct(String sku, String price, String currencyCode) throws JSONException {
		JSONObject details = new JSONObject();
		details.put("productId", sku);
		details.put("type", INAPP);
		details.put("price", price);
		details.put("price_currency_code", currencyCode);
		mProducts.put(sku, details);
	}

	/**
	 * Pays on a purchase screen (the intent a buy intent started): the product becomes owned and
	 * the returned intent is the screen's result data, to be delivered with RESULT_OK.
	 */
	public synchronized Intent pay(Intent purchaseScreen) throws JSONException, GeneralSecurityException {
		String sku = purchaseScreen.getStringExtra("sku");
		if (mOwned.containsKey(sku))
			return new Intent().putExtra("RESPONSE_CODE", 7);
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "GPA.0000-" + (++mOrders));
		purchase.put("packageName", purchaseScreen.getStringExtra("packageName"));
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", purchaseScreen.getStringExtra("developerPayload"));
		String token = UUID.randomUUID().toString();
		purchase.put("purchaseToken", token);
		String data = purchase.toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(mKeys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.put(sku, new String[] { data, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && INAPP.equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null) {
			answer.putInt("RESPONSE_CODE", 5);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids) {
			if (INAPP.equals(type) && mProducts.containsKey(id))
				details.add(mProducts.get(id).toString());
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		if (!INAPP.equals(type) || !mProducts.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
		} else if (mOwned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
		} else {
			Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("sku", sku)
					.putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", 0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (INAPP.equals(type)) {
			for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
				skus.add(owned.getKey());
				data.add(owned.getValue()[0]);
				signatures.add(owned.getValue()[1]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext();) {
			if (it.next()[2].equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}
}
