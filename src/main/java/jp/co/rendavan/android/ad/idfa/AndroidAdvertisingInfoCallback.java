/*
 * Receives the AdEntity built by AndroidAdvertisingID; it is called from that task's onPostExecute
 * on the main thread.
 */
package jp.co.rendavan.android.ad.idfa;

public interface AndroidAdvertisingInfoCallback {
	/**
	 * 広告IDが取得できた時のコールバックです.
	 * @param entity 広告IDとオプトアウト状態が渡されます.
	 */
    public abstract void onSuccessAndroidAdvertisingInfo(AdEntity entity);
}
