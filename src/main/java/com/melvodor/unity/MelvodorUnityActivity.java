package com.melvodor.unity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Records how the app was launched (notification source, notification ids, URL) in the
 * "com.melvodor.unity" preferences.
 */
public class MelvodorUnityActivity extends UnityPlayerNativeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("MelvodorUnity", "<!-- onCreate Start");

		// Crashlytics starts only after the Unity player is created and the launch extras are
		// stored.
		super.onCreate(savedInstanceState);

		Log.d("PUSH_NOTIFICATION", "<!-- onCreate Start");
		// Extras of the launching intent; null when the app was started without any.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Log.d("PUSH_NOTIFICATION", "Getting extra");
			String startFrom = extras.getString("startfrom");
			if (startFrom != null) {
				Log.d("PUSH_NOTIFICATION", "Got extra: " + startFrom);
				// Only "remote" or "local" set a flag. Both flags are only ever set to true here,
				// and nothing in this class resets them.
				if (startFrom.equals("remote")) {
					Log.d("PUSH_NOTIFICATION", "Setting remote true");
					SetPrefBoolean("startFromRemoteNotification", true);
				} else if (startFrom.equals("local")) {
					Log.d("PUSH_NOTIFICATION", "Setting local true");
					SetPrefBoolean("startFromLocalNotification", true);
				}
			}
			String notificationTypeId = extras.getString("notificationTypeId");
			if (notificationTypeId != null) {
				Log.d("PUSH_NOTIFICATION", "Got extra notificationTypeId: " + notificationTypeId);
				// Written only when present, so an id from an earlier launch stays stored when the
				// extra is missing.
				SetPrefString("notificationTypeId", notificationTypeId);
			}
			String notificationReservedId = extras.getString("notificationReservedId");
			if (notificationReservedId != null) {
				Log.d("PUSH_NOTIFICATION", "Got extra notificationReservedId: " + notificationReservedId);
				SetPrefString("notificationReservedId", notificationReservedId);
			}
		}
		Log.d("PUSH_NOTIFICATION", "onCreate Over -->");

		Crashlytics.start(this);

		Log.d("MelvodorUnity", "onCreate Over -->");
	}

	// URL SCHEME
	@Override
	public void onResume() {
		Log.d("MelvodorUnity", "<!-- onResume Start");

		super.onResume();

		Log.d("URL_SCHEME_READER", "<!-- onResume Start");
		Intent intent = getIntent();
		// onNewIntent runs before onResume, so this sees the newest intent's URL.
		Uri uri = intent.getData();
		if (uri != null) {
			SetPrefString("UrlSchemeForUnityLayer", uri.toString());
			// Clearing the data stops the same URL from being reported again on a later resume.
			intent.setData(null);
		} else {
			// An empty string replaces any old URL, so a resume without a URL never shows a stale
			// one.
			SetPrefString("UrlSchemeForUnityLayer", "");
		}
		Log.d("URL_SCHEME_READER", "onResume Over -->");

		Log.d("MelvodorUnity", "onResume Over -->");
	}

	// URL SCHEME
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("MelvodorUnity", "<!-- onNewIntent Start");

		super.onNewIntent(intent);

		Log.d("URL_SCHEME_READER", "<!-- onNewIntent Start");
		// Replaces the stored intent so that getIntent() in the following onResume reads this
		// intent's URL.
		setIntent(intent);
		Log.d("URL_SCHEME_READER", "onNewIntent Over -->");

		Log.d("PUSH_NOTIFICATION", "<!-- onNewIntent Start");
		// Same extras handling as in onCreate, applied to the newly delivered intent.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Log.d("MelvodorUnity", "Getting extra");
			String startFrom = extras.getString("startfrom");
			if (startFrom != null) {
				Log.d("MelvodorUnity", "Got extra: " + startFrom);
				if (startFrom.equals("remote")) {
					Log.d("MelvodorUnity", "Setting remote true");
					SetPrefBoolean("startFromRemoteNotification", true);
				} else if (startFrom.equals("local")) {
					Log.d("MelvodorUnity", "Setting local true");
					SetPrefBoolean("startFromLocalNotification", true);
				}
			}
			String notificationTypeId = extras.getString("notificationTypeId");
			if (notificationTypeId != null) {
				Log.d("MelvodorUnity", "Got extra notificationTypeId: " + notificationTypeId);
				SetPrefString("notificationTypeId", notificationTypeId);
			}
			String notificationReservedId = extras.getString("notificationReservedId");
			if (notificationReservedId != null) {
				Log.d("MelvodorUnity", "Got extra notificationReservedId: " + notificationReservedId);
				SetPrefString("notificationReservedId", notificationReservedId);
			}
		}
		Log.d("PUSH_NOTIFICATION", "onNewIntent Over -->");

		Log.d("MelvodorUnity", "onNewIntent Over -->");
	}

	private void SetPrefBoolean(String key, boolean value) {
		SharedPreferences prefs = getSharedPreferences("com.melvodor.unity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so the value is stored on disk before the method returns.
		editor.commit();
	}

	private void SetPrefString(String key, String value) {
		SharedPreferences prefs = getSharedPreferences("com.melvodor.unity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
