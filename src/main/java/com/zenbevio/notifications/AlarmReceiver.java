package com.zenbevio.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean settingNotification = Utilities.GetPushNotificationSetting(context);
		if (settingNotification) {
			if (Utilities.GetInAppNotificationEnabled(context)) {
				// In-app delivery happens only while the app is visible and unlocked; otherwise
				// the notification still goes to the status bar.
				if (Utilities.IsApplicationOnForeground(context)) {
					sendNotificationUnity(context, intent);
				} else {
					sendNotification(context, intent);
				}
			} else {
				sendNotification(context, intent);
			}
		} else {
			Log.d(Utilities.DEBUG_TAG, "Local Notification is OFF now");
		}
	}

	private void sendNotificationUnity(final Context context, Intent intent) {
		String receiverGameObject = Utilities.GetInAppNotificationReceiverGameObject();
		String receiverMethod = Utilities.GetInAppNotificationReceiverMethod();
		Bundle bundle = intent.getExtras();
		String message = bundle.getString(Utilities.NOTIFICATION_MESSAGE_CONTENT);
		String notificationTypeId = bundle.getString(Utilities.NOTIFICATION_TYPE_ID);
		String sound = bundle.getString(Utilities.NOTIFICATION_SOUND_NAME);

		// Builds the JSON by hand, each value quoted and escaped; badge is always "0", and missing
		// extras appear as the text "null".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{");
		stringBuilder.append("\"message\" : ").append(JSONObject.quote(String.valueOf(message))).append(",");
		stringBuilder.append("\"badge\" : \"0\",");
		stringBuilder.append("\"push_notification_message_type\" : ").append(JSONObject.quote(String.valueOf(notificationTypeId))).append(",");
		stringBuilder.append("\"sound\" : ").append(JSONObject.quote(String.valueOf(sound)));
		stringBuilder.append("}");

		UnityPlayer.UnitySendMessage(receiverGameObject, receiverMethod, stringBuilder.toString());
	}

	private void sendNotification(final Context context, Intent intent) {
		Log.d(Utilities.DEBUG_TAG, "NATIVE --- PUSH NEW NOTIFICATION");
		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle bundle = intent.getExtras();
		// The activity to open is the one that scheduled the alarm, stored by name in the extras.
		ComponentName componentName = new ComponentName(context,
				bundle.getString(Utilities.NOTIFICATION_CURRENT_ACTIVITY));

		Intent notificationIntent = new Intent().setComponent(componentName);

		notificationIntent.putExtra("notificationData",
				bundle.getString(Utilities.NOTIFICATION_MESSAGE_CONTENT));
		// "local" is the value MelvodorUnityActivity checks to set startFromLocalNotification.
		notificationIntent.putExtra("startfrom", "local");
		notificationIntent.putExtra("notificationTypeId",
				bundle.getString(Utilities.NOTIFICATION_TYPE_ID));

		// Defaults to 0 if absent. A notification with the same id replaces the one already shown.
		int notifyId = bundle.getInt(Utilities.NOTIFY_ID);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int smallIcon = 0;
		// if icon setting is not null => get the icon resource id
		String smallIconStr = bundle.getString(Utilities.NOTIFICATION_ICON);
		if (smallIconStr != null) {
			try {
				// getIdentifier returns 0 for an unknown name, which falls through to the app icon
				// below.
				smallIcon = context
						.getResources()
						.getIdentifier(smallIconStr, "drawable",context.getPackageName());
			} catch (Exception e) {
				Log.e(Utilities.DEBUG_TAG, e.toString());
			}
		}
		// Get and set default icon if no icon setting -> Get default icon
		if (smallIcon == 0) {
			smallIcon = context.getApplicationInfo().icon;
		}
		notification.icon = smallIcon;
		notification.tickerText = bundle.getString(Utilities.NOTIFICATION_TICKER_TEXT);
		notification.when = System.currentTimeMillis();
		notification.setLatestEventInfo(context,
				bundle.getString(Utilities.NOTIFICATION_TITLE),
				bundle.getString(Utilities.NOTIFICATION_SUB_TITLE), contentIntent);

		String soundName = bundle.getString(Utilities.NOTIFICATION_SOUND_NAME);
		if (soundName != null && soundName.length() > 0) {
			Uri soundPath = Uri.parse("android.resource://"+ context.getPackageName() + "/raw/" + soundName);
			notification.sound = soundPath;
		}

		notificationMgr.notify(notifyId, notification);
	}
}
