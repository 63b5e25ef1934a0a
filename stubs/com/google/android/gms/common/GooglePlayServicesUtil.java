/*
 * Stand-in for Google Play services, which only works with Google's signed app: services count as
 * present when the device has the package com.google.android.gms, missing otherwise.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(errorText(errorCode)).create();
	}

	@SuppressWarnings("deprecation")
	public static void showErrorNotification(int errorCode, Context context) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(errorText(errorCode)).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(errorCode, notification);
	}

	private static String errorText(int errorCode) {
		return "Google Play services error " + errorCode;
	}
}
