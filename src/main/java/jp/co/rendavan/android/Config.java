/*
 * Stores and reads integer settings in the private preferences file jp.co.rendavan.config, through
 * the context that Resource holds. Without that context, set returns false and getInt returns 0,
 * each after logging an error.
 */
package jp.co.rendavan.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * numeric settings kept in the application's shared preferences.
 */
public class Config
{
	protected static final String NAME = "jp.co.rendavan.config";
	
	public static boolean set( final String pKey, final int pValue )
	{
		final SharedPreferences prefs = get();
		// commit writes synchronously and returns whether the write succeeded.
		return prefs != null && prefs.edit().putInt( pKey, pValue ).commit();
	}
	
	/**
	 * 0 when not set.
	 */
	public static int getInt( final String pKey )
	{
		final SharedPreferences prefs = get();
		return prefs == null ? 0 : prefs.getInt( pKey, 0 );
	}
	
	protected static SharedPreferences get()
	{
		if ( !Resource.hasContext() )
		{
			Logger.error( Config.class, "get", "failed to get context." );
			return null;
		}
		return Resource.getContext().getSharedPreferences( NAME, Context.MODE_PRIVATE );
	}
}
