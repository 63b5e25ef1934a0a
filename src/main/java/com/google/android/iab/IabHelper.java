package com.google.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API 3, in-app products). startSetup binds the
 * service; every other call needs a successful setup first. dispose unbinds it.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// The helper's own codes, never sent by the service.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public static final String ITEM_TYPE_INAPP = "inapp";

	static final String RESPONSE_CODE = "RESPONSE_CODE";

	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	Context mContext;

	ServiceConnection mServiceConn;

	IInAppBillingService mService;

	boolean mAsyncInProgress = false;

	// The purchase flow waiting for its activity result.
	int mRequestCode;

	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Uses the application context of UnityPlayer.currentActivity, so the binding outlives the
	 * activity that happens to be current.
	 */
	public IabHelper() {
		this.mContext = UnityPlayer.currentActivity.getApplicationContext();
	}

	/**
	 * Binds the billing service and checks that it supports in-app products. The listener hears
	 * the outcome: at once when the service can't be bound, otherwise once it is connected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		this.mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK)
						result = new IabResult(response, "Setup successful.");
					else
						result = new IabResult(response, "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!this.mContext.bindService(serviceIntent, this.mServiceConn, Context.BIND_AUTO_CREATE)) {
			this.mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the service; the helper can't be used afterwards.
	 */
	public void dispose() {
		if (this.mServiceConn != null)
			this.mContext.unbindService(this.mServiceConn);
		this.mServiceConn = null;
		this.mService = null;
		this.mPurchaseListener = null;
	}

	public boolean isAsyncInProgress() {
		return this.mAsyncInProgress;
	}

	/**
	 * The DETAILS_LIST (one JSON string per known product) that the service answers for the
	 * ITEM_ID_LIST in query, or null on any error.
	 */
	public ArrayList<String> getSkuDetails(int apiVersion, String itemType, Bundle query) {
		try {
			Bundle skuDetails = this.mService.getSkuDetails(apiVersion, this.mContext.getPackageName(), itemType, query);
			if (responseCode(skuDetails) != BILLING_RESPONSE_RESULT_OK)
				return null;
			return skuDetails.getStringArrayList("DETAILS_LIST");
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * Reads the owned in-app purchases on a worker thread and answers on the main thread;
	 * isAsyncInProgress is true until then. Sku details are never read (the only caller passes
	 * false), so querySkuDetails has no effect.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		this.mAsyncInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult r;
				try {
					int response = queryPurchases(inv);
					r = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful."
							: "Error refreshing inventory (querying owned items).");
				} catch (RemoteException e) {
					r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					r = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult result = r;
				handler.post(new Runnable() {
					@Override
					public void run() {
						mAsyncInProgress = false;
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	// Adds every owned in-app purchase to inv, following continuation tokens; returns the response code.
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = this.mService.getPurchases(API_VERSION, this.mContext.getPackageName(), ITEM_TYPE_INAPP,
					continueToken);
			int response = responseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> data = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++)
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the Play Store's purchase screen for sku from act, for a result with requestCode that
	 * act must hand to handleActivityResult. When the service refuses (7: already owned, or any
	 * other code) or the screen can't be started, the listener is answered at once. Otherwise
	 * isAsyncInProgress is true until handleActivityResult answers it.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		try {
			Bundle buyIntentBundle = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = responseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			this.mRequestCode = requestCode;
			this.mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			this.mAsyncInProgress = true;
		} catch (IntentSender.SendIntentException e) {
			this.mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Answers the waiting purchase flow with the purchase screen's result; false when no flow waits
	 * for this request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (this.mPurchaseListener == null || requestCode != this.mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = this.mPurchaseListener;
		this.mPurchaseListener = null;
		this.mAsyncInProgress = false;

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else {
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result.");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes an owned purchase, so it can be bought again. Throws when the purchase has no token
	 * or the service refuses.
	 */
	public void consume(Purchase itemInfo) throws IabException {
		String token = itemInfo.getToken();
		if (TextUtils.isEmpty(token))
			throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku " + itemInfo.getSku());
		try {
			int response = this.mService.consumePurchase(API_VERSION, this.mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + itemInfo.getSku());
		}
	}

	private static int responseCode(Bundle b) {
		return b.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
	}

	/**
	 * A short description of a response code: the service's codes 0..8 and the helper's own
	 * negative codes.
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case 0:
			return "OK";
		case 1:
			return "User Canceled";
		case 2:
			return "Service Unavailable";
		case 3:
			return "Billing Unavailable";
		case 4:
			return "Item Unavailable";
		case 5:
			return "Developer Error";
		case 6:
			return "Error";
		case 7:
			return "Item Already Owned";
		case 8:
			return "Item Not Owned";
		case IABHELPER_REMOTE_EXCEPTION:
			return "Remote exception";
		case IABHELPER_BAD_RESPONSE:
			return "Bad response received";
		case IABHELPER_SEND_INTENT_FAILED:
			return "Send intent failed";
		case IABHELPER_USER_CANCELLED:
			return "User cancelled";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
			return "Unknown purchase response";
		case IABHELPER_MISSING_TOKEN:
			return "Missing token";
		default:
			return "Unknown response code: " + code;
		}
	}
}
