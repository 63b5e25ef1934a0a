/*
 * Stand-in for Google Play services' instance id (see GooglePlayServicesUtil): a token is made
 * once per sender and kept until deleted; without Play services both calls fail.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		SharedPreferences tokens = tokens();
		String key = authorizedEntity + "/" + scope;
		String token = tokens.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			tokens.edit().putString(key, token).commit();
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		tokens().edit().remove(authorizedEntity + "/" + scope).commit();
	}

	private SharedPreferences tokens() throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}
}
