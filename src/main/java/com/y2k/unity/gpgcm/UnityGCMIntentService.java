/*
 * Handles GCM intents passed on by UnityGCMBroadcastReceiver on a worker thread, sorting them by
 * message type. Send errors, deleted-message notices and service errors become Unity callbacks
 * through UnityGCMUtil.sendMessage. Regular messages are copied into a JSON object. While the app
 * is in the foreground, that JSON goes to Unity as OnMessage. Otherwise its message, title,
 * ticker, sound and id fields build a status-bar notification through UnityGCMNotificationManager.
 * Every intent ends by releasing the receiver's wake lock.
 */
package com.y2k.unity.gpgcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityGCMIntentService extends IntentService {
	private static final String TAG = UnityGCMIntentService.class.getSimpleName();
	private static final String ON_MESSAGE = "OnMessage";
    private static final String ON_ERROR = "OnError";
    private static final String ON_DELETE_MESSAGES = "OnDeleteMessages";
    private static final String ON_SEND_ERROR_MESSAGE = "OnSendErrorMessage";
    private static final int DEFAULT_NOTIFICATION_ID = 1;
    
    public UnityGCMIntentService() {
		super("UnityGCMIntentService");
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        
        // An intent with no extras skips every handler but still reaches the wake-lock release
        // below.
        if (!extras.isEmpty()) {
          if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
          	onSendErrorMessage();
          }
          else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
          	onDeletedMessages(extras.toString());
          }
          else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
          	onMessage(intent);
          }
          else if (GoogleCloudMessaging.ERROR_SERVICE_NOT_AVAILABLE.equals(messageType)) {
          	onError(messageType);
          }
          else if ("MAIN_THREAD".equals(messageType)) {
          	onError(messageType);
          }
          else {
              Log.w(TAG, "GCM : Unknown message. type = " + messageType);
          }
        }
        // Releases the wake lock that UnityGCMBroadcastReceiver took to start this service.
        UnityGCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    
    protected void onDeletedMessages(String str){
    	Log.d( TAG, "onDeleteMessages");
    	UnityGCMUtil.sendMessage(ON_DELETE_MESSAGES, str);
    }
    
    protected void onError(String errorCause) {
    	Log.d( TAG, "onError. error cause = " + errorCause);
    	UnityGCMUtil.sendMessage(ON_ERROR, errorCause);
	}


	protected void onMessage(Intent intent) {
		Log.d( TAG, "onMessage");
		
		// When notifications are disabled in preferences the message is dropped: neither a Unity
		// callback nor a notification is produced.
		if( !UnityGCMUtil.getNotificationEnabledInternal(this) ){
			return;
		}
		Bundle extras = intent.getExtras();
        Set<String> keys = extras.keySet();
        // Each extra is copied as-is into JSON; if any put fails, the whole message is dropped
        // after printing the stack trace.
        JSONObject json = new JSONObject();
        try {
            for (String key: keys) {
                Log.d(TAG, key + ": " + extras.get(key));
                json.put(key, extras.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
		// create statusbar notify?
		if (!UnityGCMUtil.isApplicationSentToBackground(this)) {
			UnityGCMUtil.sendMessage(ON_MESSAGE, json.toString());
		}
		else{
            // Missing extras become empty strings, so the activity intent always carries both
            // keys.
            String pushId = intent.getStringExtra("push_notification_message_type");
            if( pushId == null ){
                pushId = "";
            }
            String notificationId = intent.getStringExtra("reserved_push_notification_id");
            if( notificationId == null ){
                notificationId = "";
            }

			// "message" is required; title defaults to the app label, ticker to the message text
			// and sound to empty, which means no sound.
			String msgStr = getStringFromJson(json, "message", "");
			if ( !TextUtils.isEmpty(msgStr)) {
				
				String title = UnityGCMUtil.getApplicationTitle(this);
				String ticker = msgStr;
				String sound = "";
				
				String paramTitle = getStringFromJson(json, "title", null);
				if (paramTitle != null) {
					title = paramTitle;
				}
				String paramTicker = getStringFromJson(json, "ticker", null);
				if (paramTicker != null) {
					ticker = paramTicker;
				}
				String paramSound = getStringFromJson(json, "sound", null);
				if (paramSound != null) {
					sound = paramSound;
				}
				// Without an id the value 1 is used, so such notifications replace one another;
				// for example, two messages lacking id both post as id 1.
				int id = getIntFromJson(json, "id", DEFAULT_NOTIFICATION_ID);

                UnityGCMNotificationManager.showNotification(this, title, msgStr, ticker, sound, id, pushId, notificationId);
			} else {
				Log.d( TAG, "No message specified, not showing anything in Android status bar");
			}
		}
        

		
	}

    /**
     * Returns defvalue when the key is missing; JSONObject.getString coerces non-string values
     * such as numbers to their text.
     */
    private String getStringFromJson(JSONObject json, String key, String defvalue)
    {
        String jsonValue = defvalue;
        
        try{
            jsonValue = json.getString(key);
        } catch(JSONException ex) {
        }

        return jsonValue;
    }
    
    /**
     * Same pattern for ints: getInt coerces numeric strings such as "5", and a missing or
     * non-numeric value falls back to defvalue.
     */
    private int getIntFromJson(JSONObject json, String key, int defvalue)
    {
        int jsonValue = defvalue;

        try{
            jsonValue = json.getInt(key);
        } catch(JSONException ex) {
        }

        return jsonValue;
    }

	protected void onSendErrorMessage(){
		Log.d( TAG, "onSendErrorMessage");
		// Unity gets the fixed text "error", not any details from the GCM intent.
		UnityGCMUtil.sendMessage(ON_SEND_ERROR_MESSAGE, "error");
	}

}
