/*
 * Reacts to Instance ID token refreshes by deleting the stored registration id, sender id and app
 * version, so the next register call fetches a fresh token.
 */
package com.y2k.unity.gpgcm;

import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class UnityGCMInstanceIDService extends InstanceIDListenerService {
	private static final String TAG = UnityGCMInstanceIDService.class.getSimpleName();
	@Override
	public void onTokenRefresh(){
		Log.d(TAG, "onTokenRefresh. clear gcm registration data");
		UnityGCMRegister.clearRegistrationData(this);
		Log.d(TAG, "onTokenRefresh. complete");
	}
}
