/*
 * Robolectric tests of the launch activity. They cover the launch flags, notification ids and view
 * URLs it stores in its own shared preferences, and the advertising-id plug-in's answers to Unity.
 * Messages to Unity are read back from logs under the "Unity" tag, in the form "object.method:
 * text". The plug-in sends them from its own thread, so awaitUnity polls for them.
 */
package com.melvodor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import jp.co.rendavan.rightsegment.application.RendaVanSDKApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MelvodorUnityActivityTest {
	/**
	 * This is the file the assertions read, so its name must match the one the activity writes to.
	 */
	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.melvodor.unity", Context.MODE_PRIVATE);
	}

	@Test
	public void launchFlagsAndIdsStoredOnCreateAndOnNewIntent() {
		// The manifest's launcher intent, under the manifest's application class.
		Context app = RuntimeEnvironment.getApplication();
		// Built from the package manager's launch intent so that the activity starts under the
		// manifest's application class; the extras mark a launch from a remote notification.
		Intent remote = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("startfrom", "remote")
				.putExtra("notificationTypeId", "t1").putExtra("notificationReservedId", "r1");
		ActivityController<MelvodorUnityActivity> controller =
				Robolectric.buildActivity(MelvodorUnityActivity.class, remote).setup();
		MelvodorUnityActivity activity = controller.get();
		SharedPreferences prefs = prefs(activity);
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(activity.getApplication() instanceof RendaVanSDKApplication);
		assertTrue(prefs.getBoolean("startFromRemoteNotification", false));
		// Only the flag for the launch's source is written; the other key is not stored as false.
		assertFalse(prefs.contains("startFromLocalNotification"));
		assertEquals("t1", prefs.getString("notificationTypeId", null));
		assertEquals("r1", prefs.getString("notificationReservedId", null));
		assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());

		// A later local launch adds its flag; an id it lacks keeps the earlier one.
		controller.newIntent(new Intent().putExtra("startfrom", "local").putExtra("notificationTypeId", "t2"));
		assertTrue(prefs.getBoolean("startFromLocalNotification", false));
		// The flags build up: the local launch does not clear the earlier remote one.
		assertTrue(prefs.getBoolean("startFromRemoteNotification", false));
		assertEquals("t2", prefs.getString("notificationTypeId", null));
		assertEquals("r1", prefs.getString("notificationReservedId", null));
	}

	@Test
	public void urlStoredOnResumeAndClearedAfterwards() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("pocketfootballer://match?id=3"));
		ActivityController<MelvodorUnityActivity> controller =
				Robolectric.buildActivity(MelvodorUnityActivity.class, view).setup();
		SharedPreferences prefs = prefs(controller.get());
		assertEquals("pocketfootballer://match?id=3", prefs.getString("UrlSchemeForUnityLayer", null));
		// The activity clears the intent's data after storing it, so the same URL is not stored
		// again on the next resume.
		assertNull(controller.get().getIntent().getData());

		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pocketfootballer://cup"))).resume();
		assertEquals("pocketfootballer://cup", prefs.getString("UrlSchemeForUnityLayer", null));

		controller.pause().resume();
		// A resume with no URL writes an empty string instead of removing the key.
		assertEquals("", prefs.getString("UrlSchemeForUnityLayer", null));
	}

	@Test
	public void advertisingIdSentToUnityAsJson() throws Exception {
		Robolectric.buildActivity(MelvodorUnityActivity.class).setup();
		// Without the Play services package no id is available, so the answer has no advertisingId
		// and reports tracking as disabled.
		AdvertisingIdPlugin.GetAdvertisingIdInfo("AdReceiver", "OnAdId");
		assertEquals("AdReceiver.OnAdId: {\"advertisingTrackingEnabled\":false}", awaitUnity(1));

		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).addPackage("com.google.android.gms");
		AdvertisingIdPlugin.GetAdvertisingIdInfo("AdReceiver", "OnAdId");
		String answer = awaitUnity(2);
		String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		assertEquals("AdReceiver.OnAdId: {\"advertisingId\":\"" + id + "\",\"advertisingTrackingEnabled\":true}", answer);

		// The user limits ad tracking in the device's settings.
		context.getSharedPreferences("com.google.android.gms", Context.MODE_PRIVATE).edit()
				.putBoolean("limit_ad_tracking", true).commit();
		// With limit_ad_tracking set, the id is still sent but tracking is reported as disabled.
		AdvertisingIdPlugin.GetAdvertisingIdInfo("AdReceiver", "OnAdId");
		assertEquals("AdReceiver.OnAdId: {\"advertisingId\":\"" + id + "\",\"advertisingTrackingEnabled\":false}",
				awaitUnity(3));
	}

	/** Waits for the count-th Unity message, sent from the plug-in's thread. */
	private String awaitUnity(int count) throws InterruptedException {
		// Polls every 10 ms for up to 500 rounds, about 5 seconds; if the message never arrives,
		// get throws instead of returning.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() < count; i++) {
			Thread.sleep(10);
		}
		return ShadowLog.getLogsForTag("Unity").get(count - 1).msg;
	}
}
