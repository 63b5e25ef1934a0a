package jp.co.rendavan.android;

import android.content.Context;

/**
 * keeps the context it is given: an activity from the Unity bridge, the application from the
 * Cocos2d-x bridge. The launch and IntentUtil start activities from it without
 * FLAG_ACTIVITY_NEW_TASK, which Android allows from an application for the manifest's target, 24.
 */
public class Resource
{
	protected static Context context = null;
	
	public static void initialize( final Context pContext )
	{
		context = pContext;
	}
	
	public static boolean hasContext()
	{
		return context != null;
	}
	
	public static Context getContext()
	{
		return context;
	}
}
