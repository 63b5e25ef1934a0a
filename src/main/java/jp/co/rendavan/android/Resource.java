package jp.co.rendavan.android;

import android.content.Context;

/**
 * keeps the context it is given: the SDK's callers give an activity, whose startActivity the
 * launch and IntentUtil use without FLAG_ACTIVITY_NEW_TASK.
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
