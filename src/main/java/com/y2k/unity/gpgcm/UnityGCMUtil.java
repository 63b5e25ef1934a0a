/*
 * Shared helpers for the GCM bridge: preference storage, app metadata, Google Play Services
 * checks, foreground detection and delivery of callbacks into Unity. Most methods accept a null
 * context and fall back to the application context of UnityPlayer.currentActivity. When no Unity
 * activity exists they return null, an empty string or -1. sendMessage routes every callback in
 * this package to one Unity GameObject, whose name can be changed with SetUnityReceiverName. The
 * in-app notification flag lives in the same SharedPreferences file as the registration data.
 */
package com.y2k.unity.gpgcm;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class UnityGCMUtil
{
	private static final String TAG = "UnityGCMUtil";
	private static final String PREF_NTF_ENB = "j_pref_ntf_enb";
	
	/**
	 * Name of the Unity GameObject that receives all callbacks; replaced at runtime by
	 * SetUnityReceiverName.
	 */
	private static String _receiverName = "GCMReceiver";
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * set notification is enabled(in App. )
	 * @param isEnabled
	 */
	public static void setNotificationEnabled(boolean isEnabled){
		// Passing null makes getApplicationPreferences fall back to the Unity context.
		setNotificationEnabledInternal(null, isEnabled);
	}
	
	public static void setNotificationEnabledInternal(Context context, boolean isEnabled){
		SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(context);
		// With no context available, the setting is not saved and no error is reported.
		if( prefs != null ){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PREF_NTF_ENB, isEnabled);
			editor.commit();
		}

	}
	
	/**
	 * get notification-enabled state ( in App. )
	 */
	public static boolean getNotificationEnabled(){
		return getNotificationEnabledInternal(null);
	}
	
	public static boolean getNotificationEnabledInternal(Context context){
		// The default is enabled: the first call with no stored flag writes true and returns true,
		// and later calls return the stored value. No preferences at all yields false.
		boolean result = true; 
		SharedPreferences prefs = UnityGCMUtil.getApplicationPreferences(context);
		if( prefs == null ){
			result = false;
		}
		else{
			if( !prefs.contains(PREF_NTF_ENB) ){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PREF_NTF_ENB, true);
				editor.commit();				
			}else {
				result = prefs.getBoolean(PREF_NTF_ENB, true);
			}

		}		
		return result;
	}

    /**
     * set new name of receiver.
     */
	public static void SetUnityReceiverName(String receiverName)
	{
		_receiverName = receiverName;
	}
	
	public static SharedPreferences getApplicationPreferences(Context context){
		if( context == null ){
			context = getUnityContext();
		}
		
		if( context == null ){
			return null;
		}
		// The file name is the simple name of UnityPlayerActivity, so this class and
		// UnityGCMRegister share one preferences file.
		return context.getSharedPreferences( UnityPlayerActivity.class.getSimpleName(), Context.MODE_PRIVATE );
	}
	
    public static String getApplicationTitle(Context context){
    	if( context == null ){
    		context = getUnityContext();
		}   	
    	if( context == null ){
    		return "";
    	}
        // Reads the label through its resource id, so it expects the manifest label to be a string
        // resource.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }
    
    /**
     * get Application verion Code ( for checking updates.)
     * @param context
     */
    public static int getCurrentAppVersion(Context context) {
    	if( context == null ){
    		context = getUnityContext();
    	}   	
    	if( context == null ){
    		// -1 signals no context; needUpdateRegistration compares this value with the stored
    		// version.
    		return -1;
    	}
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // versionCode is what register stores, so installing a build with a new versionCode
            // forces re-registration on the next register call.
            return info.versionCode;
            
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("do not find package-name! : " + e);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Returns false if it is missing or needs user action.
     */
    public static boolean getGooglePlayServiceEnabled( Context context ) {
    	if( context == null ){
    		context = getUnityContext();
    	}
        //confirm "Google(R) Play Service"
    	int result = ConnectionResult.SERVICE_INVALID; 
    	// Any exception from the check leaves result as SERVICE_INVALID, so the service is treated
    	// as unavailable.
    	try{
	    	result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    	}catch(Exception e){
    		Log.e(TAG, e.getMessage());
    	}
        // Recoverable or not, anything but SUCCESS returns false; the branch only changes the log
        // text.
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {            	
                Log.i(TAG, "user recoverable error in Google-Play-Service." );
            } else {
                Log.i(TAG, "device is not supported Google-Play-Service." );
            }
            return false;
        }
        return true;
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static void checkGooglePlayServiceUpdate( final String unityCallbackName ) {
    	Context context = getUnityContext();
        //confirm "Google(R) Play Service"
    	int result = ConnectionResult.SERVICE_INVALID;     	
    	try{
	    	result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    	}catch(Exception e){
    		Log.e( TAG, e.getMessage() );
    	}
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
            	final int userRecoverableErrorCode = result;
                Log.i(TAG, "user recoverable error in Google-Play-Service." );
                //display dialog.
            	GooglePlayServicesUtil.showErrorNotification(userRecoverableErrorCode, UnityPlayer.currentActivity);
            	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        			public void run() {
        	            Dialog errDialog =
        	            			GooglePlayServicesUtil.getErrorDialog(
        	            					userRecoverableErrorCode,  UnityPlayer.currentActivity, 0 );
        	            	errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									UnityGCMUtil.sendMessage(unityCallbackName, "");									
								}
        					});
        	   
        	            	errDialog.show();

        			}
            	});
            } else {
                Log.i(TAG, "device is not supported Google-Play-Service." );
                UnityGCMUtil.sendMessage(unityCallbackName, "");
            }
            return;
        }
        
        // Every path sends the callback with an empty string, so Unity learns only that the check
        // finished, not its outcome.
        UnityGCMUtil.sendMessage(unityCallbackName, "");
        return;
    }
    

	/**
	 * check app is send-to-background
	 * @param context
	 */
    public static boolean isApplicationSentToBackground(final Context context) {
    	KeyguardManager km = (KeyguardManager)context.getSystemService( Context.KEYGUARD_SERVICE );
    	// A locked screen counts as background even when this app's activity is on top.
    	if( km.inKeyguardRestrictedInputMode() ){
    		return true;
    	}
    	
    	ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Only the single top task is inspected: if its top activity belongs to another package
    	// the app counts as background, and an empty list counts as foreground.
    	List<ActivityManager.RunningTaskInfo> proc = actManager.getRunningTasks(1);
    	if( !proc.isEmpty() ){
			ComponentName componentInfo = proc.get(0).topActivity;
			if( !componentInfo.getPackageName().equals( context.getPackageName() ) ){
				return true;
			}
		}
        return false;
    }
    
    public static Context getUnityContext(){
    	// Returns the application context rather than the activity itself; null until Unity has
    	// set currentActivity.
    	return UnityPlayer.currentActivity == null
    			? null
    			: UnityPlayer.currentActivity.getApplicationContext();
    }
    
    /**
     * Send Message to Unity-Receiver
     * @param method unity-method
     * @param message to send
     */
    public static void sendMessage(String method, String message){
    	if( TextUtils.isEmpty( _receiverName ) ){
    		Log.d(TAG, "Receiver name is empty!" );
    	}
    	else{
			// Null or empty messages are passed as "" so the native call never gets null; an
			// UnsatisfiedLinkError is only logged and the caller is not told.
			try {
				if (TextUtils.isEmpty(message))
					UnityPlayer.UnitySendMessage(_receiverName, method, "");
				else
					UnityPlayer.UnitySendMessage(_receiverName, method, message);
			} catch (UnsatisfiedLinkError e) {
				Log.d(TAG, "Receiver or Method is not found.");
			}
      	} 
    }
    
    public static void showToast(final String message){
    	// Toasts are shown on the UI thread, hence runOnUiThread; currentActivity must be non-null
    	// here.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
    	
    }

}
