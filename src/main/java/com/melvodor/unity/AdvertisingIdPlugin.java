package com.melvodor.unity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingIdPlugin {
	/**
	 * Answers asynchronously: the result reaches Unity later, as a JSON string sent to
	 * receiverName.methodName.
	 */
	public static void GetAdvertisingIdInfo(final String receiverName, final String methodName) {
		// The advertising-ID lookup blocks and may not run on the main thread, hence a separate
		// thread.
		Thread adIdThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String id = null;
				boolean enabled = false;
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
					id = adInfo.getId();
					// Tracking counts as enabled only when the user has not limited ad tracking.
					enabled = !adInfo.isLimitAdTrackingEnabled();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the lookup failed, id stays null and the advertisingId key is left out, and
				// tracking is reported as false.
				JSONObject json = new JSONObject();
				try {
					json.put("advertisingId", id);
					json.put("advertisingTrackingEnabled", enabled);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityPlayer.UnitySendMessage(receiverName, methodName, json.toString());
			}
		});
		adIdThread.start();
	}
}
