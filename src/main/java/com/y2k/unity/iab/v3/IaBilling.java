/*
 * Bridges a Unity game to in-app billing. Each public call starts an IabHelper through
 * RunIABHelper, does its work in the setup callback, and reports the outcome to a Unity object
 * through UnitySendMessage using one of the fixed method names. RequestPurchase starts
 * IabPurchaseActivity, which fetches the SKU's currency code, launches the purchase flow and hands
 * its activity result back to the helper. A successful purchase receipt is stored by
 * ReceiptManager until a non-restored Consume clears it by order id. The single instance shares
 * one helper, which the SKU, restore and purchase flows shut down when they finish.
 */
package com.y2k.unity.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.IabException;
import com.google.android.iab.IabHelper;
import com.google.android.iab.IabResult;
import com.google.android.iab.Inventory;
import com.google.android.iab.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class IaBilling
{
	final private static String TAG 									= "IaBilling";

	/**
	 * Keys in the package-named shared preferences, the same store ReceiptManager uses. Init
	 * writes them and the constructor reads them back, so the settings survive a process restart.
	 */
	final private static String PREF_RECEIVER_NAME					= "pref_receiver_name";
	final private static String PREF_OUTPUT_LOG						    = "pref_output_log";


	// method names
	final private static String ON_PURCHASED 			    = "OnPurchased";
	final private static String ON_CANCELED_PURCHASE 		= "OnCanceledPurchase";
	final private static String ON_ERROR_PURCHASED    	    = "OnErrorPurchased";
	final private static String ON_ITEM_ALREADY_OWNED	    = "OnItemAlreadyOwned";
	/**
	 * Sent with a JSON array of SKU detail strings; the error variant carries a text when the
	 * helper returns null or setup fails.
	 */
	final private static String ON_GET_SKULIST 		        = "OnGetSkuList";
	final private static String ON_ERROR_GET_SKULIST 	    = "OnErrorGetSkuList";
	final private static String ON_RESTORED_TRANSACTIONS	= "OnRestoredTransactions";

	final private static String ON_ERROR_RESTORED_TRANSACTIONS  = "OnErrorRestoredTransactions";
	final private static String ON_CONSUMED 			        = "OnCosumed";
	final private static String ON_ERROR_CONSUMED 	            = "OnErrorConsumed";

	// propaties name in extra datas.
	final private static String EXT_PRODUCT_ID 			= "product";
	/**
	 * Intent extra keys that carry the product id and developer payload from RequestPurchase to
	 * IabPurchaseActivity.
	 */
	final private static String EXT_DEV_PAYLOAD			= "payload";

	/**
	 * Created lazily by GetInstance; the constructor needs UnityPlayer.currentActivity to be set.
	 */
	private static IaBilling _instance								= null;

    /**
     * Filled by PurchaseInner from the SKU details just before the flow launches, and added to a
     * successful purchase receipt. It keeps its last value, which is empty at start, when the
     * lookup fails.
     */
    private static String _currencyCode = "";

	/**
	 * The constructor overwrites this default with the stored name, which is empty until Init has
	 * run once. An empty name makes SendMessage drop every message.
	 */
	private String _receiverName 									= "IABInterface";
	private boolean _outputLog 										= false;
	/**
	 * Non-null only between RunIABHelper and ShutdownIABHelper. HandlePurchaseResult needs it
	 * still alive when the purchase result comes back.
	 */
	private IabHelper _helper 										= null;

	/**
	 * Passed to launchPurchaseFlow; the same value reaches onActivityResult and is handed on to
	 * the helper.
	 */
	final private static int PURCHASE_REQUEST_CODE = 10001;
	/**
	 * Hosts one purchase: it is started for each request, launches the flow in onCreate and
	 * finishes itself once a result is handled or an immediate outcome arrives.
	 */
	public static class IabPurchaseActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			Intent intent = this.getIntent();
			String productId = intent.getStringExtra(EXT_PRODUCT_ID);
			String extraData = intent.getStringExtra(EXT_DEV_PAYLOAD);

			try
			{
				// PurchaseInner sets up the helper asynchronously. The listener below runs either
				// on an immediate helper answer or from handleActivityResult, called in
				// onActivityResult.
				IaBilling.GetInstance().PurchaseInner(this,
						productId,
						extraData,
						new IabHelper.OnIabPurchaseFinishedListener()
				{
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info )
					{
						IaBilling billing = IaBilling.GetInstance();
						billing.OutputLog("purchase finished. result = " + result + ", purchase = " + info);

                        // Outcomes answered at once (already owned, a refused buy intent) finish
                        // here. The others arrive through onActivityResult, which finishes the
                        // activity after handing on the result.
                        boolean doFinish = false;
						if (result.isSuccess())
						{
							billing.OutputLog("purchased.");
                            // The signed receipt is widened with the currency code. If the receipt
                            // is not valid JSON, the unchanged string is stored and sent.
                            String jsonstring = info.getReceiptJsonWithSignature();
                            // 通貨コードを追加
                            try{
                                JSONObject o = new JSONObject(jsonstring);
                                o.put("currencyCode", _currencyCode);

                                jsonstring = o.toString();
                            }catch(JSONException e){
                                Log.e(TAG, e.toString());
                            }

                            // Stored before Unity is notified, so getUnprocessedPurchadedReceipt
                            // can still return the receipt if the game never consumes it.
                            billing._receiptManager.savePurchasedReceipt(jsonstring);
                            billing.SendMessage(ON_PURCHASED, jsonstring);
						}
						else if (result.getResponse() == 7)	// 既に所持している
						{
							billing.OutputLog("purchased. item already owned.");

							billing.SendMessage(ON_ITEM_ALREADY_OWNED, "");

							// activityは終了する。
                            doFinish = true;
						}
						else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)	// ユーザーによるキャンセル
						{
							billing.OutputLog("canceled purchase.");
							billing.SendMessage(ON_CANCELED_PURCHASE, "");
						}
						else
						{
							billing.OutputLog("purchase error");
							billing.SendMessage(ON_ERROR_PURCHASED, result.getMessage());
							doFinish = true;
						}

						// Runs whatever the outcome. ShutdownIABHelper only logs and keeps the
						// helper when an async operation is still running.
						billing.ShutdownIABHelper();
						
						// activityは終了する。
						if (doFinish) IabPurchaseActivity.this.finish();
					}
				});
			}
			catch (Exception e)
			{
				// No result will arrive after an exception here, so it is reported as a purchase
				// error and the activity closes itself.
				Log.e(TAG, "(onCreate) purchase exception item. " + e.getMessage());
				GetInstance().SendMessage(ON_ERROR_PURCHASED, e.getMessage());
				this.finish();
			}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			IaBilling billing = IaBilling.GetInstance();
			
			// 購入の結果をハンドリング
			boolean handled = billing.HandlePurchaseResult(requestCode, resultCode, data);
			
			// When the helper is gone or does not claim the request, the result goes to the
			// default handler. The activity finishes either way.
			if (!handled)
			{
				super.onActivityResult(requestCode, resultCode, data);

				if (billing._helper == null)
				{
					Log.e(TAG, "purchase helper is not found.");
				}
			}
			
			// activityは終了する。
			this.finish();
		}
	}

	// -context---------------------------------------------------------------

	private ReceiptManager _receiptManager 							= null;
	/**
	 * Reads back the settings stored by an earlier Init, so a fresh process still knows its
	 * receiver. Requires UnityPlayer.currentActivity to be non-null.
	 */
	private IaBilling()
	{
		// コンテキスト取得（UnityPlayer を使用する）
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		// 保存データ読み込み(初期設定を保存設定に合わせる)
		SharedPreferences prefs 	= context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SetReceiverName(prefs.getString(PREF_RECEIVER_NAME, ""));
		_outputLog 					= prefs.getBoolean(PREF_OUTPUT_LOG, false);

		// 保存データの管理を行う
		_receiptManager 			= new ReceiptManager(context);
	}

	// Initialize -------------------------------------------------------------

	/**
	 * ライブラリ初期化<br/>
	 * 同時初期化をサポートしません。最初に初期化したインスタンスを保持します。
	 * @param receiverName (SendMessageの送信先。UnityのScene-Object&Script名)
	 * @param outputLog (自動ログの出力有効/無効)
	 */
	public static IaBilling Init(String receiverName, boolean outputLog)
	{
		// コンテキスト取得（UnityPlayer を使用する）
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		// 保存データ書き込み
		SharedPreferences prefs 	= context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Committed synchronously before the instance is fetched, so a constructor running now
		// already reads the new values.
		SharedPreferences.Editor e 	= prefs.edit();
		e.putString(PREF_RECEIVER_NAME, receiverName);
		e.putBoolean(PREF_OUTPUT_LOG, outputLog);
		e.commit();

		// インスタンス初期化
		IaBilling billing = IaBilling.GetInstance();

		// 初期設定
		billing.SetReceiverName(receiverName);
		billing._outputLog = outputLog;

		return billing;
	}

	/**
	 * ライブラリインスタンス取得<br/>
	 * @return インスタンス
	 */
	public static IaBilling GetInstance()
	{
		// Not synchronized: the first call creates the instance and later calls return it.
		if (_instance == null)
		{	_instance = new IaBilling();
		}
		return _instance;
	}

	private synchronized void RunIABHelper(OnStartedListener listener)
	{
		// Reusing a live helper reports success at once without setup. Otherwise the listener
		// fires when startSetup finishes.
		if (_helper != null)
		{
			this.OutputLog("helper is existing already.");
			if (listener != null) listener.onIabStarted(true, "");
		}
		else
		{
			this.OutputLog("heper is created.");
			_helper = new IabHelper();
			_helper.startSetup(listener);
		}
	}

	private synchronized void ShutdownIABHelper()
	{
		if (_helper == null)
		{
			Log.w(TAG, "helper is not existing.");
		}
		else if(_helper.isAsyncInProgress())
		{
			// Disposing here would cut off the running query or purchase, so the helper is left in
			// place and the next RunIABHelper reuses it.
			Log.w(TAG, "cannot shotdown helper because helper is in acync-progress.");
		}
		else
		{
			_helper.dispose();
			_helper = null;
		}
	}

	/**
	 * 未処理のトランザクションを取得
     * @return JSONString of Purchase receipt.
	 */
	public String getUnprocessedPurchadedReceipt(){
		return _receiptManager.getSavedPurchasedReceipt();
	}

	/**
	 * すべての処理待ちデータを破棄
	 */
	public void clearAllUnprocessedData(){
		_receiptManager.clearAll();
	}

	/**
	 * SKUリストを取得
	 * @param productIds "," カンマ区切りの productId リスト
	 */
	public void GetSkuDetails(final String productIds)
	{
		this.RunIABHelper(new OnStartedListener()
		{
			@Override
			public void onIabStarted(boolean result, String message)
			{
				if (result)
				{
					// Builds the query from the comma list. Empty or null productIds gives an
					// empty ITEM_ID_LIST. For example, "a,b" gives ["a","b"]. Spaces are kept, so
					// "a, b" yields " b".
					Bundle query = new Bundle();
					{
						ArrayList<String> ids = new ArrayList<String>();

						if (!TextUtils.isEmpty(productIds))
						{
							String[] idArray = TextUtils.split(productIds, ",");
							for(String id : idArray)
							{
								ids.add(id);
							}
						}
						
						query.putStringArrayList("ITEM_ID_LIST", ids);
					}

					// Runs synchronously inside the setup callback; a null list is reported as an
					// error.
					ArrayList<String> skus = _helper.getSkuDetails(3, "inapp", query);

					// 結果送信
					if (skus == null)
					{
						IaBilling.this.SendMessage(ON_ERROR_GET_SKULIST, "some error.");
					}
					else
					{
						JSONArray json = new JSONArray(skus);
						IaBilling.this.SendMessage(ON_GET_SKULIST, json.toString());
					}
				}
				else
				{
					IaBilling.this.SendMessage(ON_ERROR_GET_SKULIST, message);
				}
				
				// Runs after the synchronous query, so the helper is disposed before this callback
				// returns.
				ShutdownIABHelper();
			}
		});
	}
	
	/**
	 * トランザクションリストア<br/>
	 * - Inventoryから未消費のPurchaseを取得<br/>
	 * - 取得結果が成功の場合、Purchaseの状態が"Purchased"のものだけをフィルタリング<br/>
	 * - フィルタリングされたPurchaseをJSONArrayに変換してSendMessage<br/>
	 */
	public void RestoreTransactions()
	{
		this.RunIABHelper(new OnStartedListener()
		{
			@Override
			public void onIabStarted(boolean result, String message)
			{				
				// The inventory query is asynchronous, so the ShutdownIABHelper at the end of this
				// callback may find it still in progress and keep the helper.
				if (result)
				{
					// 所持している商品の確認
					_helper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener()
					{
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv)
						{
							if (result.isSuccess())
							{
								// 所持している（未消費の）商品を確認
								List<String> skus = inv.getAllOwnedSkus("inapp");
								
								// 処理のステートにより分ける
								ArrayList<Purchase> restoreds = new ArrayList<Purchase>();
								
								// Only purchases in state 0 are restored; every other state is
								// logged and dropped.
								for(String sku : skus)
								{
									Purchase purchase = inv.getPurchase(sku);
									
									// 状態を確認
									switch (purchase.getPurchaseState())
									{
										case 0:	// 購入成功
											IaBilling.this.OutputLog("purchase is succeeded.");
											
											// リストに保存
											restoreds.add(purchase);
											break;
										default:// 購入成功以外
											IaBilling.this.OutputLog("purchase is failed.");
											break;
									}
								}
								
								// Receipts that are empty or not valid JSON are skipped, so the
								// array can be shorter than restoreds. With no owned items the
								// message is "[]".
								JSONArray json = new JSONArray();
								for(Purchase p : restoreds)
								{
									try
									{
										// レシートデータをJSONに変換
										String pjs = p.getReceiptJsonWithSignature();

										if (!TextUtils.isEmpty(pjs))
										{
											JSONObject obj = new JSONObject(pjs);
											
											// JSONに追加
											json.put(obj);
										}
									}
									catch (org.json.JSONException e)
									{	
										e.printStackTrace();
									}
								}

								// 通信
								IaBilling.this.SendMessage(ON_RESTORED_TRANSACTIONS, json.toString());
							}
							else
							{
								Log.e(TAG, "Query inventory error: " + result.getMessage());
								IaBilling.this.SendMessage(ON_ERROR_RESTORED_TRANSACTIONS, result.getMessage());
							}
						}
					});
				}
				else
				{
					IaBilling.this.SendMessage(ON_ERROR_RESTORED_TRANSACTIONS, message);
				}
				
				ShutdownIABHelper();
			}
		});
	}
	
	/**
	 * 購入リクエスト<br/>
	 * @param productId
	 */
	public void RequestPurchase(String productId, String extraDatas)
	{
		// The purchase flow is started from an Activity, so a helper activity is launched as a new
		// task from the application context.
		try
		{
			// Activityを擬似的に起動する
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			Intent intent = new Intent(context, IabPurchaseActivity.class);				
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXT_PRODUCT_ID, productId);
			// Without a payload the Intent's hash code is used. For example, a hash of 12345 gives
			// the payload "12345".
			intent.putExtra(EXT_DEV_PAYLOAD,
					TextUtils.isEmpty(extraDatas)
					? "" + intent.hashCode() // 未指定の場合はIntentのハッシュ値を使う
					: extraDatas);

			UnityPlayer.currentActivity.getApplicationContext().startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e(TAG, "purchase exception. " + e.getMessage());
			SendMessage(ON_ERROR_PURCHASED, e.getMessage());
		}
	}
	
	private void PurchaseInner(
			final IabPurchaseActivity activity,
			final String productId,
			final String extraDatas,
			final IabHelper.OnIabPurchaseFinishedListener listener )
	{
		this.RunIABHelper(new OnStartedListener()
		{			
			@Override
			public void onIabStarted(boolean result, String message)
			{
				if(result)
                {
                    // 通貨コードの取得をして保存
                    try{
                        // The currency lookup is best effort. Any failure, including a null or
                        // empty SKU list, is logged, and the purchase still launches with the
                        // previous currency code.
                        Bundle query = new Bundle();
                        {
                            ArrayList<String> ids = new ArrayList<String>();

                            ids.add(productId);

                            query.putStringArrayList("ITEM_ID_LIST", ids);
                        }

                        ArrayList<String> skus = _helper.getSkuDetails(3, "inapp", query);

                        if(skus == null){
                            throw new Exception("no sku found.");
                        }

                        JSONObject o = new JSONObject(skus.get(0));
                        IaBilling._currencyCode = o.optString("price_currency_code");
                    }catch(Exception e){
                        Log.e(TAG, e.toString());
                    }

					_helper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, listener, extraDatas);
				}
				else
				{
					// Setup failed, so no flow starts and the activity is closed here.
					SendMessage(ON_ERROR_PURCHASED, message);
					activity.finish();
				}
			}
		});
	}

	/**
	 * リストアトランザクションの消費
	 * @param receipt
	 * @param signature
	 */
	public void ConsumeRestoredTransaction(String receipt, String signature)
	{
		try
		{
			// isRestored=true leaves the receipt stored by the purchase path untouched.
			Purchase purchase = new Purchase("inapp", receipt, signature);
			Consume(purchase, true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, "invalid argument(s)!");
			SendMessage(ON_ERROR_CONSUMED, e.getMessage());
		}
	}

    /**
     * リストアトランザクションの消費
     * @param transaction
     */
	public void ConsumeRestoredTransaction(String transaction)
	{
		try
		{
			// Same as the two-argument form, but the receipt JSON is parsed without a signature.
			Purchase purchase = new Purchase("inapp", transaction);
			Consume(purchase, true);
        }
        catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, "invalid argument(s)!");
			SendMessage(ON_ERROR_CONSUMED, e.getMessage());
		}
    }

    /**
	 * 購入トランザクションの消費
	 * @param receipt
	 * @param signature
	 */
	public void Consume(String receipt, String signature)
	{
		try
		{
			Purchase purchase = new Purchase("inapp", receipt, signature);
			// A fresh purchase: after consuming, the stored receipt with the matching order id is
			// cleared.
			Consume(purchase, false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e(TAG, "invalid argument(s)!");
			SendMessage(ON_ERROR_CONSUMED, e.getMessage());
		}
	}
	
	/**
	 * 消費
	 * @param purchase
	 */
	private void Consume(final Purchase purchase, final boolean isRestored)
	{
		// Without a current activity nothing runs and no message reaches Unity.
		if (UnityPlayer.currentActivity != null)
		{
			this.RunIABHelper(new OnStartedListener()
			{
				@Override
				public void onIabStarted(boolean result, String message)
				{
					if (result)
					{
						try
						{
							// consume runs synchronously inside the setup callback. On failure the
							// receipt stays stored and only the error is sent. The helper is not
							// shut down on this path, so it stays live for the next call.
							_helper.consume(purchase);
							if(!isRestored){
								// 処理結果を保存データから削除(リストアトランザクションの場合は対象ではない)
								_receiptManager.clearPurchasedReceipt(purchase.getOrderId());
							}
						}
						catch (IabException e)
						{
							e.printStackTrace();
							SendMessage(ON_ERROR_CONSUMED, e.getMessage());
							return;
						}
						
						try
						{
							JSONObject json = new JSONObject();
							
							// putOpt skips null values, so a missing signature leaves its key out
							// of the message.
							json.putOpt("receipt", purchase.getOriginalJson());
							json.putOpt("signature", purchase.getSignature());
							
							IaBilling.this.SendMessage(ON_CONSUMED, json.toString());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							IaBilling.this.SendMessage(ON_ERROR_CONSUMED, e.getMessage());
						}
					}
					else
					{
						IaBilling.this.SendMessage(ON_ERROR_CONSUMED, message);
					}
				}
			});
		}
		else
		{
			Log.e(TAG, "Consuming was not launched because Application was not found!");
		}
	}

	/**
	 * Returns false when no helper exists, which lets onActivityResult fall back to the default
	 * handler.
	 */
	private boolean HandlePurchaseResult(int requestCode, int resultCode, Intent data)
	{
		boolean handled = false;
		
		if (_helper != null)
		{
			handled = _helper.handleActivityResult(requestCode, resultCode, data);
		}
		
		return handled;
	}
	
	public void SetReceiverName(String receiverName)
	{
		this._receiverName = receiverName;
	}

	public void SendMessage(String methodName, String message)
	{
		// Without a receiver name the message is dropped; the drop is logged only when logging is
		// on.
		if (TextUtils.isEmpty(_receiverName))
		{
			this.OutputLog("Receiver name is empty!");
		}
		else
		{
			try
			{
				// Null and empty messages are both sent as "".
				if (TextUtils.isEmpty(message))
				{
					UnityPlayer.UnitySendMessage(_receiverName, methodName, "");
				}
				else
				{
					UnityPlayer.UnitySendMessage(_receiverName, methodName, message);
				}
			}
			catch (UnsatisfiedLinkError e)
			{
				// A missing native Unity binding raises UnsatisfiedLinkError, which is logged and
				// otherwise ignored.
				this.OutputLog("Receiver or Method is not found.");
			}
		}
	}

	private void OutputLog(String log)
	{
		if (this._outputLog) Log.v(TAG, log);
	}

	/**
	 * Turns setup completion into a two-argument callback. On failure it shuts the helper down
	 * before calling onIabStarted(false, message), so the next request starts setup again.
	 */
	private abstract class OnStartedListener implements IabHelper.OnIabSetupFinishedListener
	{
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (result.isFailure())
			{
				Log.e(TAG, "Failure Starting In App Billing Service.");
				ShutdownIABHelper();
			}
			this.onIabStarted(result.isSuccess(), result.getMessage());
		}
		public abstract void onIabStarted(boolean result, String message);
	}
}
