/*
 * Static bridge that lets Cocos2d-x game code drive RendaVanSDK without passing an Android Context
 * each time. setContext stores one shared Context, and initialize, start and stop hand it to the
 * SDK. Call setContext first: until then those three silently do nothing. launchIfNeeded, setParam
 * and the event calls forward whether or not a context is set.
 */
package jp.co.rendavan;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class RendaVanSDKCocos2dxBridge {
    /**
     * Shared by all callers. setContext replaces it, and while it is null, initialize, start and
     * stop skip their SDK call.
     */
    private static Context mContext;
    
    public static void setContext(Context context){
        mContext = context;
    }

    public static void initialize(){
        if(mContext != null){
            RendaVanSDK.initialize(mContext);
        } 
    }

    /**
     * Forwards with no context check, so it reaches the SDK even before setContext has been
     * called.
     */
    public static void launchIfNeeded(){
        RendaVanSDK.launchIfNeeded();
    }

    public static void setParam(String key, final String param){
        RendaVanSDK.setParam(key, param);
    }

    public static void start(){
        if(mContext != null){
            RendaVanSDK.start(mContext);
        }
    }

    public static void stop(){
        if(mContext != null){
            RendaVanSDK.stop(mContext);
        }
    }

    public static void sendEvent(String event){
        RendaVanSDK.sendEvent(event);
    }


    /**
     * Each overload forwards unchanged to the matching RendaVanSDK.sendEvent overload.
     */
    public static void sendEvent(String event, final boolean param){
        RendaVanSDK.sendEvent(event, param);
    }

    public static void sendEvent(String event, final String param){
        RendaVanSDK.sendEvent(event, param);
    }

    public static void sendEvent(String event, final String[] param){
        RendaVanSDK.sendEvent(event, param);
    }

    public static void sendEvent(String event, final int param){
        RendaVanSDK.sendEvent(event, param);
    }

    public static void sendEvent(String event, final ArrayList<String> param){
        RendaVanSDK.sendEvent(event, param);
    }

    public static void sendEvent(String event, final  HashMap<String, String> param){
        RendaVanSDK.sendEvent(event, param);
    }

    public static void sendEventJson(String event, final String param){
        RendaVanSDK.sendEventJson(event, param);
    }

}
