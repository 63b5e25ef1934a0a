/*
 * Application entry point that hands the process-wide context to the SDK bridge and sets up the
 * handlers on startup.
 */
package jp.co.rendavan.rightsegment.application;

import android.app.Application;
import android.content.Context;

import jp.co.rendavan.RendaVanSDKCocos2dxBridge;
import jp.co.rendavan.android.HandlerManager;

public class RendaVanSDKApplication extends Application {
	private static Context sContext;
    private static final String TAG = RendaVanSDKApplication.class.getSimpleName();
	@Override
    public void onCreate() {
		super.onCreate();
		sContext = this;
		// This runs before any activity is created, so the bridge holds a context first.
		RendaVanSDKCocos2dxBridge.setContext(this);
		
		// Handlerの初期化
		HandlerManager.initialize();
	}
	
}
