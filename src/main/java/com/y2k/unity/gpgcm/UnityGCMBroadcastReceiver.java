/*
 * Forwards each incoming GCM broadcast to UnityGCMIntentService so the message is handled off the
 * receiver while a wake lock is held.
 */
package com.y2k.unity.gpgcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * BroadCastReceiver for GCM
 *
 */
public class UnityGCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// call IntentService
		ComponentName comp = new ComponentName(context.getPackageName(), UnityGCMIntentService.class.getName());
		// Pairs with completeWakefulIntent in the service, which must run to release this wake
		// lock.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
