/*
 * Checks NotificationController's local notifications. ScheduleNotification sets an AlarmManager
 * alarm, and firing that alarm delivers a broadcast. Handling the broadcast either posts a status
 * bar notification or, when the game is in front and unlocked, sends the payload to Unity through
 * the log tag "Unity". schedule() always asks for a 60-second delay with type "type-3" and sound
 * "whistle". fireNext() fires the earliest alarm and idles the main looper, so the broadcast is
 * handled before the assertions run.
 */
package com.zenbevio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melvodor.unity.MelvodorUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
	/**
	 * One controller per test; its settings, such as the registered in-app receiver, apply to the
	 * alarms fired later in the same test.
	 */
	private final NotificationController controller = new NotificationController();
	private MelvodorUnityActivity activity;

	@Before
	public void setUp() {
		// The launch activity makes itself Unity's current activity, which schedules.
		activity = Robolectric.buildActivity(MelvodorUnityActivity.class).setup().get();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private int schedule(int notifyId) {
		return controller.ScheduleNotification(60, "Match day", "Your team plays", "Kick-off soon", "msg",
				"type-3", notifyId, "whistle");
	}

	/** The next alarm goes off: its broadcast reaches AlarmReceiver. */
	private void fireNext() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void lock(boolean locked) {
		// The keyguard shadow reports the device as locked while restricted input mode is on.
		shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
	}

	@Test
	public void alarmPostsNotificationThatOpensTheSchedulingActivity() {
		long before = System.currentTimeMillis();
		schedule(42);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// 60 seconds becomes 60000 ms from now; the 1000 ms tolerance covers the time between
		// reading the clock and scheduling.
		assertEquals(before + 60000, alarm.getTriggerAtMs(), 1000);
		fireNext();
		// The alarm is one-shot: nothing stays scheduled after it fires.
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		Notification n = notifications().getNotification(42);
		assertEquals("Match day", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your team plays", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Kick-off soon", n.tickerText.toString());
		// The sound is a raw resource of the app package, named by the last argument.
		assertEquals(Uri.parse("android.resource://com.melvodor.pocket_footballer/raw/whistle"), n.sound);
		// With no icon name, the app icon is used.
		assertEquals(activity.getApplicationInfo().icon, n.icon);

		// An icon named by the game is used instead of the app's.
		controller.ScheduleNotification(60, "Match day", "", "", "msg-2", "type-4", 43, "", "notification_icon");
		fireNext();
		assertEquals(activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName()),
				notifications().getNotification(43).icon);

		// The older notification still opens with its own data.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MelvodorUnityActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("local", open.getStringExtra("startfrom"));
		assertEquals("type-3", open.getStringExtra("notificationTypeId"));
		assertEquals("msg", open.getStringExtra("notificationData"));
	}

	@Test
	public void inAppDeliveryToUnityOnlyInFrontAndNothingWhenSwitchedOff() {
		controller.RegisterLocalNotificationReceiver(true, "LocalReceiver", "OnLocal");
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = activity.getComponentName();
		// Reporting the activity as the top task makes the game count as being in front.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
		schedule(42);
		fireNext();
		// In front and unlocked, the payload goes to LocalReceiver.OnLocal as JSON with badge "0",
		// instead of to the status bar.
		assertEquals("LocalReceiver.OnLocal: {\"message\" : \"msg\",\"badge\" : \"0\","
				+ "\"push_notification_message_type\" : \"type-3\",\"sound\" : \"whistle\"}",
				ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertEquals(0, notifications().size());

		// Locked: the status bar after all.
		lock(true);
		schedule(43);
		fireNext();
		assertNotNull(notifications().getNotification(43));

		controller.LocalNotificationSetting(false);
		lock(false);
		schedule(44);
		// The game isn't running when the alarm fires.
		UnityPlayer.currentActivity = null;
		fireNext();
		assertNull(notifications().getNotification(44));
		// The single Unity message is still the first one: switched off and with no current
		// activity, the alarm neither sends nor posts.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
	}

	@Test
	public void discardRemovesTheAlarmAndClearAllTheShownNotifications() {
		int discarded = schedule(1);
		schedule(2);
		assertFalse(controller.DiscardScheduledNotification(discarded));
		// Only alarm 2 remains, so firing the next alarm can show 2 and never 1.
		assertEquals(1, alarms().getScheduledAlarms().size());
		fireNext();
		assertNull(notifications().getNotification(1));
		assertNotNull(notifications().getNotification(2));
		// Clearing removes every shown notification.
		assertTrue(controller.ClearAllReceivedNotifications());
		assertEquals(0, notifications().size());
	}
}
