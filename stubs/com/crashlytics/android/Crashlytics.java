/*
 * Stand-in for the Crashlytics crash-reporting service, which can't be reached here: start only
 * logs that reporting began.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.i("Crashlytics", "started for " + context.getPackageName());
	}
}
