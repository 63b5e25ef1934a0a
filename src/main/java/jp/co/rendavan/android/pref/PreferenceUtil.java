/*
 * Stores booleans and HashMapEX values in one private shared preferences file, and every call goes
 * through get(). When no application context is kept, get() logs and returns null, so the setters
 * return false and the getters return the given default. A map is saved as JSON text and read back
 * by building a HashMapEX from that text.
 */
package jp.co.rendavan.android.pref;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.Resource;

/**
 * values kept in the application's shared preferences.
 */
public class PreferenceUtil
{
	protected static final String NAME = "jp.co.rendavan.preference";
	
	public static boolean set( final String pKey, final boolean pValue )
	{
		final SharedPreferences prefs = get();
		// commit writes synchronously and returns whether the write succeeded.
		return prefs != null && prefs.edit().putBoolean( pKey, pValue ).commit();
	}
	
	/**
	 * the map is kept as JSON text, each value as the string it is.
	 */
	public static boolean set( final String pKey, final HashMapEX pValue )
	{
		final SharedPreferences prefs = get();
		final HashMapEX value = new HashMapEX( pValue );
		// The flag is changed on the new HashMapEX, not on the caller's pValue.
		value.setAutoDetectHashMapEX( false );
		return prefs != null && prefs.edit().putString( pKey, value.getJSON() ).commit();
	}
	
	public static boolean getBoolean( final String pKey, final boolean pDefault )
	{
		final SharedPreferences prefs = get();
		return prefs == null ? pDefault : prefs.getBoolean( pKey, pDefault );
	}
	
	public static HashMapEX getHashMapEX( final String pKey )
	{
		return getHashMapEX( pKey, new HashMapEX() );
	}
	
	public static HashMapEX getHashMapEX( final String pKey, final HashMapEX pDefault )
	{
		final SharedPreferences prefs = get();
		// An absent key returns pDefault itself; the one-argument form passes a new empty map on
		// each call.
		if ( prefs == null || !prefs.contains( pKey ) )
		{
			return pDefault;
		}
		return new HashMapEX( prefs.getString( pKey, null ) );
	}
	
	protected static SharedPreferences get()
	{
		if ( !Resource.hasContext() )
		{
			Logger.error( PreferenceUtil.class, "get", "failed to get context." );
			return null;
		}
		return Resource.getContext().getSharedPreferences( NAME, Context.MODE_PRIVATE );
	}
}
