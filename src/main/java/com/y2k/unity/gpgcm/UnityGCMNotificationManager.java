/*
 * Builds, posts and cancels status-bar notifications for GCM messages. showNotification wraps an
 * intent for the Unity activity in a PendingIntent keyed by the notification id; the intent
 * carries the push type and reserved id as extras. It then picks sound and defaults from soundName
 * and posts the notification under that same id. The clear methods use the notification service
 * reached through UnityPlayer.currentActivity, so they need a live Unity activity, while
 * showNotification uses the context it is given.
 */
package com.y2k.unity.gpgcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melvodor.unity.MelvodorUnityActivity;
import com.unity3d.player.UnityPlayer;

public class UnityGCMNotificationManager
{
	private static final String DEFAULT_SOUND_NAME = "default";
	private static final String TAG = UnityGCMNotificationManager.class.getSimpleName();
	
	public static void clearAllNotifications(){
		Log.d( TAG, "clearAllNotifications");
		NotificationManager notificationManager = getNotificationManager( UnityPlayer.currentActivity );
		notificationManager.cancelAll();
	}
	
	public static void clearNotification(int id){
		Log.d( TAG, "clearNotification");
		NotificationManager notificationManager = getNotificationManager( UnityPlayer.currentActivity );
		notificationManager.cancel(id);
	}
	
	/**
	 * show a status bar notification that opens the Unity activity
	 * 
	 * @param context
	 * @param title
	 * @param msgStr
	 *            notification shows message
	 * @param ticker
	 * @param soundName
	 *            empty: no sound, "default": default sound, otherwise raw resource name
	 * @param notificationId
	 * @param pushId
	 * @param notificationIdStr
	 */
	public static void showNotification(Context context , String title, String msgStr, String ticker, String soundName, int notificationId, String pushId, String notificationIdStr)
	{
		Log.d(TAG, "show notification");
        Intent showIntent = new Intent(context, MelvodorUnityActivity.class);
        showIntent.putExtra("startfrom", "remote");
        showIntent.putExtra("notificationTypeId", pushId);
        showIntent.putExtra("notificationReservedId", notificationIdStr);
        // Using notificationId as the request code with FLAG_UPDATE_CURRENT gives each id its own
        // PendingIntent, whose extras are replaced by the latest message for that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());

		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setTicker(ticker);
		mBuilder.setContentText(msgStr);
		mBuilder.setContentTitle(title);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setAutoCancel(true);

		Resources res = context.getResources();
		// The icon is looked up by name at runtime, so the app must ship a drawable named
		// notification_icon.
		mBuilder.setSmallIcon(res.getIdentifier("notification_icon", "drawable",
				context.getPackageName()));
		
		// Lights and vibration are requested in every branch; only the sound source varies.
		if( TextUtils.isEmpty(soundName) ){
			Log.d(TAG, "does not play sound");
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
		}
		else if( TextUtils.equals(soundName, DEFAULT_SOUND_NAME) ){
			Log.d(TAG, "play default sound");
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		}
		else{
			Log.d(TAG, "play custom sound");
			mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
		}

		NotificationManager notificationManager = getNotificationManager( context );
		Notification notification = mBuilder.build();
		// Posting with an id that is already shown replaces that notification.
		notificationManager.notify(notificationId, notification );

	}
	
	private static NotificationManager getNotificationManager(Context context){
		return (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
	}
	
}
