package com.zenbevio.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Methods called from Unity to schedule, cancel and configure local notifications.
 */
public class NotificationController {
	@SuppressWarnings("deprecation")
	public int ScheduleNotification(int seconds, String title,
			String subTitle, String tickerText, String messageContent,
			String notificationTypeId, int notifyId, String soundName, String iconName) {
		int pendingNotificationId = -1;
		Activity currentActivity = UnityPlayer.currentActivity;
		if (currentActivity != null) {
			// Adding seconds to the current instant gives the same epoch time in any zone, e.g.
			// 3600 fires one hour after scheduling.
			GregorianCalendar calendar = new GregorianCalendar(
					TimeZone.getTimeZone("Asia/Tokyo"));
			calendar.add(Calendar.SECOND, seconds);
			Intent intent = new Intent(currentActivity, AlarmReceiver.class);
			intent.putExtra(Utilities.NOTIFICATION_TITLE, title);
			intent.putExtra(Utilities.NOTIFICATION_SUB_TITLE, subTitle);
			intent.putExtra(Utilities.NOTIFICATION_TICKER_TEXT, tickerText);
			intent.putExtra(Utilities.NOTIFICATION_MESSAGE_CONTENT,
					messageContent);
			intent.putExtra(Utilities.NOTIFICATION_CURRENT_ACTIVITY, currentActivity
					.getClass().getName());
			intent.putExtra(Utilities.NOTIFICATION_TYPE_ID, notificationTypeId);
			intent.putExtra(Utilities.NOTIFY_ID, notifyId);
			intent.putExtra(Utilities.NOTIFICATION_SOUND_NAME, soundName);
			intent.putExtra(Utilities.NOTIFICATION_ICON, iconName);

			// get random notification id
			Random rand = new Random();
			// A random request code keeps each alarm's PendingIntent separate, so scheduling one
			// does not overwrite another.
			pendingNotificationId = rand.nextInt();
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					currentActivity, pendingNotificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) currentActivity
					.getSystemService(Context.ALARM_SERVICE);
			// RTC does not wake the device; a due alarm fires once the device is next awake.
			alarmManager.set(AlarmManager.RTC,
					calendar.getTimeInMillis(), pendingIntent);
			Log.d(Utilities.DEBUG_TAG, "START SCHEDULE NEW NOTIFICATION");
		}
		return pendingNotificationId;
	}

	public int ScheduleNotification(int seconds, String title,
			String subTitle, String tickerText, String messageContent,
			String notificationTypeId, int notifyId, String soundName) {
		// Without an icon name the receiver falls back to the application icon.
		return this.ScheduleNotification(seconds, title, subTitle,
				tickerText, messageContent, notificationTypeId, notifyId,
				soundName, null);
	}

	public boolean ClearAllReceivedNotifications() {
		boolean isSuccess = false;
		Activity currentActivity = UnityPlayer.currentActivity;
		if (currentActivity != null) {
			NotificationManager notificationManager = (NotificationManager) currentActivity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes shown notifications only; scheduled alarms stay set.
			notificationManager.cancelAll();
			isSuccess = true;
		}
		return isSuccess;
	}

	@SuppressWarnings("deprecation")
	public boolean DiscardScheduledNotification(int pendingNotificationId) {
		Activity currentActivity = UnityPlayer.currentActivity;
		if (currentActivity != null) {
			// PendingIntent matching ignores extras, so this component and request code find the
			// alarm scheduled with that id.
			Intent intent = new Intent(currentActivity, AlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					currentActivity, pendingNotificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) currentActivity
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		// Always returns false, whether or not an activity was available.
		return false;
	}

	public void LocalNotificationSetting(boolean mode) {
		Utilities.SetPushNotificationSetting(mode);
	}

	public void RegisterLocalNotificationReceiver(boolean isEnable,
			String gameObject, String gameMethod) {
		Utilities.SetInAppNotificationSetting(isEnable, gameObject, gameMethod);
	}
}
