package com.google.android.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase data JSON, its signature and the
 * fields read from the data.
 */
public class Purchase {
	String mItemType;

	String mOrderId;

	String mSku;

	int mPurchaseState;

	String mToken;

	String mOriginalJson;

	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.mItemType = itemType;
		this.mOriginalJson = jsonPurchaseInfo;
		this.mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.mOrderId = o.optString("orderId");
		this.mSku = o.optString("productId");
		this.mPurchaseState = o.optInt("purchaseState");
		this.mToken = o.optString("purchaseToken");
	}

	/**
	 * Reads back what getReceiptJsonWithSignature wrote; other keys (such as an added currencyCode)
	 * are ignored.
	 */
	public Purchase(String itemType, String receiptJsonWithSignature) throws JSONException {
		this(itemType, new JSONObject(receiptJsonWithSignature));
	}

	private Purchase(String itemType, JSONObject receipt) throws JSONException {
		this(itemType, receipt.getString("receipt"), receipt.optString("signature", null));
	}

	public String getOrderId() {
		return this.mOrderId;
	}

	public String getSku() {
		return this.mSku;
	}

	public int getPurchaseState() {
		return this.mPurchaseState;
	}

	public String getToken() {
		return this.mToken;
	}

	public String getOriginalJson() {
		return this.mOriginalJson;
	}

	public String getSignature() {
		return this.mSignature;
	}

	/**
	 * {"receipt": original purchase JSON, "signature": signature}; a null signature is left out.
	 * Returns "" if the object can't be built.
	 */
	public String getReceiptJsonWithSignature() {
		try {
			JSONObject o = new JSONObject();
			o.put("receipt", this.mOriginalJson);
			o.put("signature", this.mSignature);
			return o.toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
