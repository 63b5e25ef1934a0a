/*
 * Static bridge for Unity callers that forwards each call straight to RendaVanSDK. It keeps no
 * state, so initialize, start and stop take the Context as an argument on every call instead of
 * storing it.
 */
package jp.co.rendavan;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class RendaVanSDKUnityBridge {
	/**
	 * No null check here. The context goes to RendaVanSDK as given.
	 */
	public static void initialize(Context pContext) {
 		RendaVanSDK.initialize(pContext);
	 }

	public static void launchIfNeeded () {
  		RendaVanSDK.launchIfNeeded();
 	}

	public static void setParam(String key,final String param){
  		RendaVanSDK.setParam(key,param);
 	}

	/**
	 * The caller supplies the context each time, and nothing here checks that it is the one given
	 * to initialize.
	 */
	public static void start(Context pContext){
  		RendaVanSDK.start(pContext);
 	}

	/**
	 * Like start, this passes the context through with no null check.
	 */
	public static void stop(Context pContext){
  		RendaVanSDK.stop(pContext);
 	}

	/**
	 * The overloads forward unchanged to the same RendaVanSDK overload.
	 */
	public static void sendEvent(String event){
		RendaVanSDK.sendEvent(event);
	}


	public static void sendEvent(String event, final boolean param){
		RendaVanSDK.sendEvent(event,param);
    }

	public static void sendEvent(String event,final String param){
  		RendaVanSDK.sendEvent(event,param);
 	}

	public static void sendEvent(String event,final String[] param){
  		RendaVanSDK.sendEvent(event,param);
 	}

	public static void sendEvent(String event,final int param){
  		RendaVanSDK.sendEvent(event,param);
 	}

	public static void sendEvent(String event,final ArrayList<String> param){
  		RendaVanSDK.sendEvent(event,param);
 	}

	public static void sendEvent(String event,final  HashMap<String, String> param){
  		RendaVanSDK.sendEvent(event,param);
 	}

	/**
	 * Forwards the event name and string as given, with no checks.
	 */
	public static void sendEventJson(String event,final String param){
  		RendaVanSDK.sendEventJson(event,param);
 	}


}
