/*
 * Keeps at most one purchase receipt JSON string under a single key in the package-named shared
 * preferences, the same store IaBilling uses for its settings. A save overwrites any earlier
 * receipt, reads return "" when nothing is stored, and removal by order id deletes the entry only
 * when its parsed order id matches. Every method first checks that the preferences were obtained.
 */
package com.y2k.unity.iab.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.Purchase;

import org.json.JSONException;

/**
 * 購入レシートの保存・削除を担当します。<br/>
 */
class ReceiptManager {
    final private static String PREF_P_RECEIPTS = "_gp_p_r_";
    final private static String TAG = "IaBilling";
    private SharedPreferences _prefs;

    public ReceiptManager(Context context) {
        // 保存データ領域の取得
        _prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * すべてのデータを破棄します。
     */
    public void clearAll() {
        if (enabled()) {
            // 削除
            SharedPreferences.Editor e = _prefs.edit();
            e.remove(PREF_P_RECEIPTS);
            e.commit();
        }
    }

    /**
     * 保存された購入結果(アプリ処理前)を取得します。<br/>
     *
     * @return 購入結果
     */
    public String getSavedPurchasedReceipt() {
        String receipt = "";

        if (enabled() &&
                _prefs.contains(PREF_P_RECEIPTS)) {
            receipt = _prefs.getString(PREF_P_RECEIPTS, "");
        }

        return receipt;
    }

    /**
     * 購入結果を保存する（1度に1件まで）
     *
     * @param receiptsJson
     */
    public void savePurchasedReceipt(String receiptsJson) {
        // Empty input is ignored, so saving "" never erases a stored receipt. A second save
        // replaces the first.
        if (enabled() &&
                !TextUtils.isEmpty(receiptsJson)) {
            SharedPreferences.Editor e1 = _prefs.edit();
            e1.putString(PREF_P_RECEIPTS, receiptsJson);
            e1.commit();
        }
    }

    /**
     * 購入の処理が完了したら、完了したデータを保存ファイルから削除する。
     *
     * @param orderId
     */
    public void clearPurchasedReceipt(String orderId) {
        if (enabled() &&
                !TextUtils.isEmpty(orderId) &&
                _prefs.contains(PREF_P_RECEIPTS)) {
            String jsonString = _prefs.getString(PREF_P_RECEIPTS, "");

            try {
                // The stored string is parsed to read its order id, and a parse failure leaves the
                // entry in place. For example, a stored order "A1" is removed for orderId "A1" and
                // kept for "A2".
                Purchase p = new Purchase("inapp", jsonString);
                if (p.getOrderId().compareTo(orderId) == 0) {
                    SharedPreferences.Editor e = _prefs.edit();
                    e.remove(PREF_P_RECEIPTS);
                    e.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Guards every public method; it is false only if the constructor got no preferences.
     */
    private boolean enabled() {
        boolean flag = true;

        if (_prefs == null) {
            Log.w(TAG, "please init...");
            flag = false;
        }

        return flag;
    }
}
