/*
 * Robolectric tests of the push plug-in. They cover registration and its stored token,
 * unregistering, token refresh, how a received push reaches Unity or a notification, routing by
 * message type, the in-app switch, clearing notifications and the Play services check. Unity
 * messages are read back from logs under the "Unity" tag as "receiver.method: text". The receiver
 * is "GCMReceiver" unless a test changes it, and tearDown sets it back. setUp makes AsyncTasks run
 * inline, so register and unregister have answered before the assertions run.
 */
package com.y2k.unity.gpgcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melvodor.unity.MelvodorUnityActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityGCMTest {
	private Application app;

	/**
	 * Runs before each test, so every test starts with the activity in place and AsyncTasks
	 * running inline.
	 */
	@Before
	public void setUp() {
		// The launch activity makes itself Unity's current activity.
		Robolectric.buildActivity(MelvodorUnityActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks answer before register/unregister return.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Restores the default so that a test which changes the receiver name does not change what
		// later tests expect.
		UnityGCMUtil.SetUnityReceiverName("GCMReceiver");
	}

	/**
	 * Play services counts as installed once its package is known to the package manager; until
	 * then register answers empty and unregister fails.
	 */
	private void installPlayServices() {
		shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
	}

	private List<String> unity() {
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/**
	 * Throws if Unity has received nothing yet.
	 */
	private String lastUnity() {
		List<String> messages = unity();
		return messages.get(messages.size() - 1);
	}

	/**
	 * Used to put another app's activity on top, which makes a push post a notification instead of
	 * going to Unity.
	 */
	private void setTasks(List<ActivityManager.RunningTaskInfo> tasks) {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Delivers a push as Android does: GCM broadcast -> receiver -> intent service. */
	private void push(Intent push) {
		app.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()), null);
		// Runs the receiver on the main looper. The receiver must start the intent service, which
		// is then created and handed the same intent on this thread.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UnityGCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(UnityGCMIntentService.class, started).create().get().onHandleIntent(started);
	}

	@Test
	public void registerStoresTokenAndReusesItWhileSenderAndVersionMatch() throws Exception {
		installPlayServices();
		// With Play services present, the new token is stored and also sent to Unity through
		// OnRegister.
		UnityGCMRegister.register("123", "OnRegister");
		String token = UnityGCMRegister.getRegistrationId();
		assertFalse(token.isEmpty());
		assertEquals("GCMReceiver.OnRegister: " + token, lastUnity());
		assertEquals("123", UnityGCMRegister.getSenderId());

		// Play services would issue a new token now, yet the stored one is answered.
		InstanceID.getInstance(app).deleteToken("123", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
		// The second call answers from storage, so the deleted token goes unnoticed.
		UnityGCMRegister.register("123", "OnRegister");
		assertEquals("GCMReceiver.OnRegister: " + token, lastUnity());

		// An updated app fetches anew, and so does another sender.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// Raising versionCode and reinstalling simulates an app update, which makes register fetch
		// a new token.
		info.versionCode++;
		shadowOf(app.getPackageManager()).installPackage(info);
		UnityGCMRegister.register("123", "OnRegister");
		String updated = UnityGCMRegister.getRegistrationId();
		assertNotEquals(token, updated);

		// A different sender id also fetches a new token and replaces the stored sender.
		UnityGCMRegister.register("456", "OnRegister");
		assertNotEquals(updated, UnityGCMRegister.getRegistrationId());
		assertEquals("456", UnityGCMRegister.getSenderId());
	}

	@Test
	public void registerAnswersEmptyWithoutSenderOrPlayServices() {
		// The first call fails for lack of Play services and the second for an empty sender; both
		// answer an empty string and store nothing.
		UnityGCMRegister.register("123", "OnRegister");
		installPlayServices();
		UnityGCMRegister.register("", "OnRegister");
		assertEquals(List.of("GCMReceiver.OnRegister: ", "GCMReceiver.OnRegister: "), unity());
		assertEquals("", UnityGCMRegister.getRegistrationId());
	}

	@Test
	public void unregisterAndTokenRefreshClearTheRegistration() throws Exception {
		installPlayServices();
		UnityGCMRegister.register("123", "OnRegister");
		String token = UnityGCMRegister.getRegistrationId();
		// A successful unregister answers empty and clears both the token and the sender.
		UnityGCMRegister.unregister("OnUnregister");
		assertEquals("GCMReceiver.OnUnregister: ", lastUnity());
		assertEquals("", UnityGCMRegister.getRegistrationId());
		assertEquals("", UnityGCMRegister.getSenderId());
		UnityGCMRegister.register("123", "OnRegister");
		assertNotEquals(token, UnityGCMRegister.getRegistrationId());

		// Play services starts the service by the manifest's action.
		Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
		assertEquals(UnityGCMInstanceIDService.class.getName(),
				app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
		// Uses flags 0 and startId 1; the refresh leaves the stored registration empty.
		Robolectric.buildService(UnityGCMInstanceIDService.class, refresh).create().startCommand(0, 1);
		assertEquals("", UnityGCMRegister.getRegistrationId());

		// A failed unregister keeps the stored sender for a retry.
		UnityGCMRegister.register("123", "OnRegister");
		// Removing the package again makes unregister fail with SERVICE_NOT_AVAILABLE.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		UnityGCMRegister.unregister("OnUnregister");
		assertEquals("GCMReceiver.OnUnregister: Error: SERVICE_NOT_AVAILABLE", lastUnity());
		assertEquals("123", UnityGCMRegister.getSenderId());
	}

	@Test
	public void pushInForegroundGoesToUnityAsJson() throws Exception {
		// With the default task list, the push goes to Unity under OnMessage as JSON of its extras
		// and posts no notification.
		push(new Intent().putExtra("message", "Kick-off!"));
		String prefix = "GCMReceiver.OnMessage: ";
		assertTrue(lastUnity().startsWith(prefix));
		assertEquals("Kick-off!", new JSONObject(lastUnity().substring(prefix.length())).getString("message"));
		assertEquals(0, notifications().size());
		// the receiver's wake lock is released once the push is handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pushInBackgroundOrLockedPostsNotificationOpeningTheActivity() {
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("other.app", "other.app.Main");
		setTasks(List.of(other));
		// The extras map as the assertions below show: title, message as the text, ticker, sound
		// as a raw resource name, and id as the notification id; the type and reserved ids are
		// carried into the opening intent.
		push(new Intent().putExtra("message", "Kick-off!").putExtra("title", "Cup").putExtra("ticker", "Goal!")
				.putExtra("sound", "whistle").putExtra("id", "7")
				.putExtra("push_notification_message_type", "match").putExtra("reserved_push_notification_id", "r9"));
		push(new Intent().putExtra("message", "Full time").putExtra("id", "8")
				.putExtra("push_notification_message_type", "result").putExtra("reserved_push_notification_id", "r10"));
		// The older notification still opens with its own ids.
		Notification n = notifications().getNotification(7);
		assertEquals("Cup", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Kick-off!", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Goal!", n.tickerText.toString());
		// The sound name becomes an android.resource URI into the package's raw resources.
		assertEquals(Uri.parse("android.resource://com.melvodor.pocket_footballer/raw/whistle"), n.sound);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MelvodorUnityActivity.class.getName(), open.getComponent().getClassName());
		// The opening intent carries the extras the activity stores on launch: startfrom,
		// notificationTypeId and notificationReservedId.
		assertEquals("remote", open.getStringExtra("startfrom"));
		assertEquals("match", open.getStringExtra("notificationTypeId"));
		assertEquals("r9", open.getStringExtra("notificationReservedId"));

		// Locked, app on top: a bare message gets the app's label, itself as ticker, id 1, no sound.
		setTasks(List.of());
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		push(new Intent().putExtra("message", "Half-time"));
		n = notifications().getNotification(1);
		assertEquals("Pocket Footballer", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half-time", n.tickerText.toString());
		assertNull(n.sound);
		// None of the three pushes reached Unity, because each was shown as a notification.
		assertTrue(unity().isEmpty());
	}

	@Test
	public void otherMessageTypesGoToTheirUnityMethods() {
		// deleted_messages goes to OnDeleteMessages as the text of the extras Bundle, send_error
		// goes to OnSendErrorMessage with "error", and SERVICE_NOT_AVAILABLE goes to OnError. An
		// unknown type is dropped, which leaves three messages.
		push(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		push(new Intent().putExtra("message_type", "send_error"));
		push(new Intent().putExtra("message_type", "SERVICE_NOT_AVAILABLE"));
		push(new Intent().putExtra("message_type", "unknown"));
		List<String> messages = unity();
		assertEquals(3, messages.size());
		assertTrue(messages.get(0).startsWith("GCMReceiver.OnDeleteMessages: Bundle["));
		assertTrue(messages.get(0).contains("total_deleted=3"));
		assertEquals("GCMReceiver.OnSendErrorMessage: error", messages.get(1));
		assertEquals("GCMReceiver.OnError: SERVICE_NOT_AVAILABLE", messages.get(2));
	}

	@Test
	public void pushDroppedWhileInAppSwitchIsOff() {
		// The in-app switch starts on; when it is off, a push neither reaches Unity nor posts a
		// notification.
		assertTrue(UnityGCMUtil.getNotificationEnabled());
		UnityGCMUtil.setNotificationEnabled(false);
		assertFalse(UnityGCMUtil.getNotificationEnabled());
		push(new Intent().putExtra("message", "Kick-off!"));
		assertTrue(unity().isEmpty());
		assertEquals(0, notifications().size());
	}

	@Test
	public void clearNotificationAndClearAll() {
		UnityGCMNotificationManager.showNotification(app, "Cup", "a", "a", "default", 3, "", "");
		UnityGCMNotificationManager.showNotification(app, "Cup", "b", "b", "", 4, "", "");
		// Clearing one id leaves the others in place; clearAllNotifications then removes the rest.
		UnityGCMNotificationManager.clearNotification(3);
		assertNull(notifications().getNotification(3));
		assertNotNull(notifications().getNotification(4));
		UnityGCMNotificationManager.clearAllNotifications();
		assertEquals(0, notifications().size());
	}

	@Test
	public void playServicesCheckAnswersAtOnceOrAfterTheErrorDialogAndToastShows() {
		UnityGCMUtil.SetUnityReceiverName("Push");
		assertFalse(UnityGCMUtil.getGooglePlayServiceEnabled(null));
		// Without Play services, the check shows an error dialog and answers Unity only after the
		// dialog is dismissed and the main looper has run.
		UnityGCMUtil.checkGooglePlayServiceUpdate("OnChecked");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(unity().isEmpty());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Push.OnChecked: "), unity());

		installPlayServices();
		assertTrue(UnityGCMUtil.getGooglePlayServiceEnabled(null));
		// With Play services present, the answer comes at once, with an empty text.
		UnityGCMUtil.checkGooglePlayServiceUpdate("OnChecked");
		assertEquals(List.of("Push.OnChecked: ", "Push.OnChecked: "), unity());

		// Without a receiver name nothing reaches Unity.
		UnityGCMUtil.SetUnityReceiverName("");
		// An empty receiver name sends nothing, so the count stays at two.
		UnityGCMUtil.checkGooglePlayServiceUpdate("OnChecked");
		assertEquals(2, unity().size());

		UnityGCMUtil.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
