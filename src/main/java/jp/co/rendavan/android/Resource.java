package jp.co.rendavan.android;

import android.content.Context;

/**
 * keeps the application context.
 */
public class Resource
{
	protected static Context context = null;
	
	public static void initialize( final Context pContext )
	{
		context = pContext.getApplicationContext();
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
