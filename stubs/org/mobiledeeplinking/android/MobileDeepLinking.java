/*
 * Stand-in for the MobileDeepLinking library's routing activity: it hands its link and extras on
 * to the app's launch activity and finishes.
 */
package org.mobiledeeplinking.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MobileDeepLinking extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent route = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (route != null) {
			route.setData(getIntent().getData());
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				route.putExtras(extras);
			}
			startActivity(route);
		}
		finish();
	}
}
