/*
 * Obtains and caches a GCM Instance ID token for Unity, reporting results through named Unity
 * callbacks. register answers at once from SharedPreferences when the cached token is still valid.
 * Otherwise it fetches a token in an AsyncTask started on the UI thread and stores the token,
 * sender id and app version together. unregister deletes the token for the stored sender id and
 * clears the same three preference keys, which UnityGCMInstanceIDService also clears on token
 * refresh. Preference access goes through UnityGCMUtil and the Unity activity's application
 * context.
 */
package com.y2k.unity.gpgcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class UnityGCMRegister
{
	private static final String PREF_APP_VER = "j_app_ver";
	private static final String PREF_SENDER_ID = "j_pref_sender";
	private static final String PREF_REG_ID = "j_pref_reg_id";
	private static final String TAG = UnityGCMRegister.class.getSimpleName();
	private static GoogleCloudMessaging _gcmInstance = null; 
	
    // register registration-id for GCM server
    public static void register(String senderId, final String unityCallbackName) {
    	
        // Every early exit still sends the callback, with an empty string meaning no registration
        // id.
        if (TextUtils.isEmpty(senderId)) {
            Log.w(TAG, "sender id is null or empty." );
            UnityGCMUtil.sendMessage(unityCallbackName, "");
            return;
        }
    	// confirm "Google(R) Play Service"
        if( !UnityGCMUtil.getGooglePlayServiceEnabled(UnityGCMUtil.getUnityContext()) ){
        	UnityGCMUtil.sendMessage(unityCallbackName, "");
        	return;
        }        
        String regId = getRegistrationId();
        // Reuse requires a stored non-empty id and no version or sender change; for example, an id
        // stored for sender "A" with a call for sender "B" re-registers.
        if ( !needUpdateRegistration(senderId) && !TextUtils.isEmpty(regId)) {
        	//has no need to register
        	UnityGCMUtil.sendMessage(unityCallbackName, regId);
            return;
        }
        // register in background
        registerInBackground(senderId, unityCallbackName);
    }
    
    public static void unregister(String unityCallbackName){
    	unregisterInBackground(unityCallbackName );
    }


    private static void registerInBackground(final String senderId, final String unityCallbackName) {
    	// The AsyncTask is created and executed from the UI thread via runOnUiThread, which needs
    	// UnityPlayer.currentActivity to be set.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				new AsyncTask<Object, Object, String>() {
					@Override
					protected String doInBackground(Object... params) {
						String msg = "";
						String regId = "";
						try {
							InstanceID instanceId = getInstanceID();
							// getToken blocks on network I/O, which is why it runs in
							// doInBackground.
							regId = instanceId.getToken(senderId, 
									GoogleCloudMessaging.INSTANCE_ID_SCOPE);
							msg = "Device restered to gcm. id = " + regId;
							// store Registration-Id
							setRegistrationId(senderId, regId);
						} catch (IOException ex) {
							msg = "ERROR: " + ex.getMessage();
						}
						// On IOException regId is still empty, so Unity receives an empty string
						// on failure as well.
						UnityGCMUtil.sendMessage(unityCallbackName, regId);
						Log.d(TAG, msg);
						return msg;
					}
				}.execute(null, null, null);

			}
		});
    	
    }
    
    private static void unregisterInBackground( final String unityCallbackName ){
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				new AsyncTask<Object, Object, String>() {
					@Override
					protected String doInBackground(Object... params) {
						String msg = "";
						try {
							InstanceID instanceId = getInstanceID();
							// Uses the sender id saved at registration; after
							// clearRegistrationData that read yields an empty string.
							instanceId.deleteToken(getSenderId(), 
									GoogleCloudMessaging.INSTANCE_ID_SCOPE);
							msg = "Device unregistered from gcm.";
							// Success sends an empty string and failure sends the error text, so
							// Unity tells them apart by whether the text is empty.
							UnityGCMUtil.sendMessage(unityCallbackName, "");
							clearRegistrationData();
						} catch (IOException ex) {
							msg = "Error: " + ex.getMessage();
							UnityGCMUtil.sendMessage(unityCallbackName,msg);
						}
						Log.d(TAG, msg);
						return msg;
					}
				}.execute(null, null, null);

			}
		});
    }
    
    private static GoogleCloudMessaging getGcmInstance(){
    	if( _gcmInstance == null ){
    		_gcmInstance = GoogleCloudMessaging.getInstance( UnityGCMUtil.getUnityContext() );
    	}
    	return _gcmInstance;
    }
    
    private static InstanceID getInstanceID(){
    	return InstanceID.getInstance( UnityGCMUtil.getUnityContext() );
    }
    
    public static String getRegistrationId(){
    	SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(UnityGCMUtil.getUnityContext());
        String registrationId = prefs.getString(PREF_REG_ID, "");
        return registrationId;
    }

    public static String getSenderId(){
    	SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(UnityGCMUtil.getUnityContext());
        String senderId = prefs.getString(PREF_SENDER_ID, "");
        return senderId;
    }
   
    /**
     * Only a stored value that differs counts. When a key is absent, as on first run or after
     * clearing, that check passes, and register then decides by whether a registration id is
     * stored.
     */
    private static boolean needUpdateRegistration(final String senderId) {
    	Context context = UnityGCMUtil.getUnityContext();
        SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(context);
        // need updating when app-version had been changed.
        if( prefs.contains(PREF_APP_VER)
        		&& prefs.getInt(PREF_APP_VER, Integer.MIN_VALUE) != UnityGCMUtil.getCurrentAppVersion(context) ){
        	Log.d( TAG, "need updating, because Version had Changed.");
        	return true;
        }
        // need updating when senderId are different.
        if( prefs.contains(PREF_SENDER_ID) 
        		&& !prefs.getString(PREF_SENDER_ID, "").equals(senderId) ){
        	Log.d( TAG, "need updating, because register to Different sender. prev = " + prefs.getString(PREF_SENDER_ID, "") + ", current = " + senderId );
        	return true;
        }
        
        return false;       
    }
   
    
    private static void setRegistrationId(final String senderId, final String registrationId) {
    	Context context = UnityGCMUtil.getUnityContext();
        final SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // All three keys are written in one commit, so later checks compare against a consistent
        // set.
        editor.putString(PREF_REG_ID, registrationId);
        editor.putString(PREF_SENDER_ID, senderId);
        editor.putInt(PREF_APP_VER, UnityGCMUtil.getCurrentAppVersion(context));
        editor.commit();
    }
    
    public static void clearRegistrationData(){
    	Context context = UnityGCMUtil.getUnityContext();
    	clearRegistrationData(context);
    }
    
    /**
     * Takes an explicit context so services can call it; a null context still falls back to the
     * Unity context inside getApplicationPreferences.
     */
    public static void clearRegistrationData(Context context){
        final SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_APP_VER);
        editor.remove(PREF_REG_ID);
        editor.remove(PREF_SENDER_ID);
        editor.commit();
    }

}
