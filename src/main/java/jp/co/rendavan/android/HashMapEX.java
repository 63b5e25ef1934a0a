/*
 * Holds a map of strings to strings, built empty, from another map, from a JSON object's text or
 * from an intent's extras. The contents can be written back out as JSON or as a Bundle of strings.
 */
package jp.co.rendavan.android;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * string map extend.
 */
public class HashMapEX extends HashMap< String, String >
{
	/**
	 * when true, getJSON writes a value that is itself JSON as JSON, not as a string.
	 */
	protected boolean autoDetectHashMapEX = true;
	
	public HashMapEX()
	{
		super();
	}
	
	public HashMapEX( final Map< String, String > pMap )
	{
		super();
		merge( pMap );
	}
	
	/**
	 * from a JSON object text; empty when null or not JSON.
	 */
	public HashMapEX( final String pJson )
	{
		super();
		if ( !StringUtil.empty( pJson ) )
		{
			try
			{
				final JSONObject json = new JSONObject( pJson );
				final Iterator< String > keys = json.keys();
				while ( keys.hasNext() )
				{
					final String key = keys.next();
					// Nested objects and arrays are kept as their JSON text, numbers as text such
					// as "3", and JSON null as a Java null.
					put( key, json.isNull( key ) ? null : json.get( key ).toString() );
				}
			}
			catch ( final JSONException e )
			{
				// The JSONObject constructor throws before any put, so bad text leaves the map
				// empty.
				Logger.error( this, "HashMapEX", "not json '%s'.", pJson );
			}
		}
	}
	
	/**
	 * from the intent's extras.
	 */
	public HashMapEX( final Intent pIntent )
	{
		super();
		final Bundle extras = pIntent.getExtras();
		if ( extras != null )
		{
			for ( final String key : extras.keySet() )
			{
				final Object value = extras.get( key );
				// Non-string extras become their toString, so an int extra 3 is stored as "3".
				put( key, value == null ? null : value.toString() );
			}
		}
	}
	
	public void set( final String pKey, final String pValue )
	{
		put( pKey, pValue );
	}
	
	public void merge( final Map< String, String > pMap )
	{
		if ( pMap != null )
		{
			// putAll replaces the values of keys that are already present.
			putAll( pMap );
		}
	}
	
	public String getString( final String pKey )
	{
		return get( pKey );
	}
	
	/**
	 * 0 when absent or not a number.
	 */
	public int getInteger( final String pKey )
	{
		try
		{
			// parseInt(null) also throws NumberFormatException, so an absent key gives 0, and so
			// does "12a".
			return Integer.parseInt( get( pKey ) );
		}
		catch ( final NumberFormatException e )
		{
			return 0;
		}
	}
	
	public void setAutoDetectHashMapEX( final boolean pAutoDetect )
	{
		autoDetectHashMapEX = pAutoDetect;
	}
	
	public String getJSON()
	{
		final JSONObject result = new JSONObject();
		try
		{
			for ( final Map.Entry< String, String > entry : entrySet() )
			{
				// A value of {"a":1} goes out as a nested object, while "5" stays the string "5".
				// Android's JSONObject.put drops a key whose value is null, so null entries don't
				// appear.
				result.put( entry.getKey(), autoDetectHashMapEX ? detect( entry.getValue() ) : entry.getValue() );
			}
		}
		catch ( final JSONException e )
		{
			Logger.error( this, "getJSON", "failed to write json." );
		}
		return result.toString();
	}
	
	public Bundle getBundle()
	{
		final Bundle result = new Bundle();
		for ( final Map.Entry< String, String > entry : entrySet() )
		{
			// Null values are kept as null string entries.
			result.putString( entry.getKey(), entry.getValue() );
		}
		return result;
	}
	
	/**
	 * a JSON object or array text as JSON; anything else as it is.
	 */
	protected static Object detect( final String pValue )
	{
		if ( pValue != null )
		{
			try
			{
				// nextValue reads only the first value, so text such as "{}x" is still treated as
				// an object.
				final Object json = new JSONTokener( pValue ).nextValue();
				if ( json instanceof JSONObject || json instanceof JSONArray )
				{
					return json;
				}
			}
			catch ( final JSONException e )
			{
			}
		}
		return pValue;
	}
}
