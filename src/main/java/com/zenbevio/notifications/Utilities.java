package com.zenbevio.notifications;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Notification settings stored in the "ConfigLocalNotification" preferences, plus the intent extra
 * keys shared by scheduler and receiver.
 */
public class Utilities {
	public static final String CONFIG_LOCAL_NOTIFICATION = "ConfigLocalNotification";
	public static final String PROPERTY_MAIN_ACTIVITY = "MainActivity";
	public static final String PROPERTY_NOTIFICATION_TITLE = "NotificationTitleSetting";
	public static final String PROPERTY_SOUND_SETTING = "NotificationSoundSetting";
	public static final String PROPERTY_SOUND_FILE_SETTING = "SoundFileSetting";
	public static final String PROPERTY_VIBRATION_SETTING = "NotificationVibrationSetting";
	public static final String PROPERTY_IN_APP_NOTIFICATION_ENABLED = "NotificationInAppNotificationEnabled";
	public static final String PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT = "NotificationInAppNotificationTargetGameObject";
	public static final String PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD = "NotificationInAppNotificationTargetReceiverMethod";
	public static final String PROPERTY_PUSH_SETTING = "LocalNotificationSetting";

	public static final String DEBUG_TAG = "LOCAL NOTIFICATIONS LOG";

	public static final String NOTIFICATION_TITLE = "NotificationTitle";
	public static final String NOTIFICATION_SUB_TITLE = "NotificationSubTitle";
	public static final String NOTIFICATION_TICKER_TEXT = "NotificationTickerText";
	public static final String NOTIFICATION_MESSAGE_CONTENT = "NotificationMessageContent";
	public static final String NOTIFICATION_CURRENT_ACTIVITY = "NotificationCurrentActivity";
	public static final String NOTIFICATION_TYPE_ID = "NotificationTypeId";
	public static final String NOTIFY_ID = "NotifyId";
	public static final String NOTIFICATION_SOUND_NAME = "NotificationSoundName";
	public static final String NOTIFICATION_ICON = "NotificationIcon";

	/**
	 * Null when there is no current Unity activity; every getter then returns its default and
	 * every setter does nothing.
	 */
	private static SharedPreferences GetSharedPreference() {
		Activity currentActivity = UnityPlayer.currentActivity;
		if (currentActivity != null) {
			return currentActivity.getSharedPreferences(CONFIG_LOCAL_NOTIFICATION,
					Context.MODE_PRIVATE);
		} else {
			return null;
		}
	}

	private static SharedPreferences GetSharedPreference(Context context) {
		if (context != null) {
			return context.getSharedPreferences(CONFIG_LOCAL_NOTIFICATION,
					Context.MODE_PRIVATE);
		} else {
			return null;
		}
	}

	//For Main Activity Setting
	public static void SetMainActivitySetting(String value) {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putString(PROPERTY_MAIN_ACTIVITY, value);
			editor.commit();
		}
	}

	public static String GetMainActivitySetting() {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			// The same default is returned whether the key is unset or no activity exists.
			return preferences.getString(PROPERTY_MAIN_ACTIVITY,"com.unity3d.player.UnityPlayerProxyActivity");
		} else {
			return "com.unity3d.player.UnityPlayerProxyActivity"; // default value
		}
	}


	//For Push Notification ON/OFF Setting
	public static void SetPushNotificationSetting(boolean value) {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putBoolean(PROPERTY_PUSH_SETTING, value);
			editor.commit();
		}
	}

	public static boolean GetPushNotificationSetting() {
		return GetPushNotificationSetting(UnityPlayer.currentActivity);
	}

	public static boolean GetPushNotificationSetting(Context context) {
		// Notifications are on by default, until switched off explicitly.
		boolean result = true;
		SharedPreferences preferences = GetSharedPreference(context);
		if (preferences != null) {
			result = preferences.getBoolean(PROPERTY_PUSH_SETTING, result);
		}
		return result;
	}

	//For managing the notification title
	public static void SetNotificationTitleSetting(String value) {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putString(PROPERTY_NOTIFICATION_TITLE, value);
			editor.commit();
		}
	}

	public static String GetNotificationTitleSetting() {
		// Empty string when unset or when no activity exists.
		String result = "";
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			result = preferences.getString(PROPERTY_NOTIFICATION_TITLE, result);
		}
		return result;
	}


	//For sound on Notification
	public static void SetNotificationSoundSetting(boolean value) {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putBoolean(PROPERTY_SOUND_SETTING, value);
			editor.commit();
		}
	}

	public static boolean GetNotificationSoundSetting() {
		// Sound is off by default.
		boolean result = false;
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			result = preferences.getBoolean(PROPERTY_SOUND_SETTING, result);
		}
		return result;
	}

	//For sound file name on Notification
	public static void SetSoundFileSetting(String value) {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putString(PROPERTY_SOUND_FILE_SETTING, value);
			editor.commit();
		}
	}

	public static String GetSoundFileSetting() {
		String result = "";
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			result = preferences.getString(PROPERTY_SOUND_FILE_SETTING, result);
		}
		return result;
	}

	//for vibration setting
	public static void SetVibrationSetting(boolean value) {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putBoolean(PROPERTY_VIBRATION_SETTING, value);
			editor.commit();
		}
	}

	public static boolean GetVibrationSetting() {
		// Vibration is on by default.
		boolean result = true;
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			result = preferences.getBoolean(PROPERTY_VIBRATION_SETTING, result);
		}
		return result;
	}


	//InApp Notification Setting
	public static void SetInAppNotificationSetting(boolean value, String gameObject, String receiverMethod) {
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			// All three values go into one commit, so the flag and its receiver target are stored
			// together.
			Editor editor = preferences.edit();
			editor.putBoolean(PROPERTY_IN_APP_NOTIFICATION_ENABLED, value);
			editor.putString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT, gameObject);
			editor.putString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD, receiverMethod);
			editor.commit();
		}
	}

	public static boolean GetInAppNotificationEnabled() {
		return GetInAppNotificationEnabled(UnityPlayer.currentActivity);
	}

	public static boolean GetInAppNotificationEnabled(Context context) {
		// In-app delivery is off by default, so notifications go to the status bar.
		boolean result = false;
		SharedPreferences preferences = GetSharedPreference(context);
		if (preferences != null) {
			result = preferences.getBoolean(PROPERTY_IN_APP_NOTIFICATION_ENABLED, result);
		}
		return result;
	}

	public static String GetInAppNotificationReceiverGameObject() {
		// Null when unset; AlarmReceiver passes it straight to UnitySendMessage.
		String result = null;
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			result = preferences.getString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT,null);
		}
		return result;
	}

	public static String GetInAppNotificationReceiverMethod() {
		String result = null;
		SharedPreferences preferences = GetSharedPreference();
		if (preferences != null) {
			result = preferences.getString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD,null);
		}
		return result;
	}


	/**
	 * Returns true only when the keyguard is not active and the top task's top activity belongs to
	 * this package.
	 */
	public static boolean IsApplicationOnForeground(Context context) {
		boolean isOnForeground = false;
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// While the lock screen is showing, the app never counts as in the foreground.
		if (km.inKeyguardRestrictedInputMode()) {
			isOnForeground = false;
		} else {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager
					.getRunningTasks(1);
			if (!taskInfo.isEmpty()) {
				ComponentName componentInfo = taskInfo.get(0).topActivity;
				if (componentInfo.getPackageName().equals(context.getPackageName())) {
					isOnForeground = true;
				}
			}
		}
		return isOnForeground;
	}
}
