/*
 * Splits a Uri's query into one single-entry map per value, strips the query from a Uri, and
 * appends such maps back onto a builder. URL-encodes single values as UTF-8.
 */
package jp.co.rendavan.android;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * uri utility.
 */
public class URIUtil
{
	public static String urlencode( final String pValue )
	{
		try
		{
			// URLEncoder writes a space as "+".
			return URLEncoder.encode( pValue, "UTF-8" );
		}
		catch ( final UnsupportedEncodingException e )
		{
			return pValue;
		}
	}
	
	/**
	 * one map for each query parameter, in the order of the uri.
	 */
	public static ArrayList< Map< String, String > > getQueryParamList( final Uri pUri )
	{
		final ArrayList< Map< String, String > > result = new ArrayList< Map< String, String > >();
		// Names come in order of first appearance with all of a name's values together, so
		// "a=1&b=2&a=3" gives a=1, a=3, b=2. Values come back decoded.
		for ( final String name : pUri.getQueryParameterNames() )
		{
			for ( final String value : pUri.getQueryParameters( name ) )
			{
				final Map< String, String > param = new HashMap< String, String >();
				param.put( name, value );
				result.add( param );
			}
		}
		return result;
	}
	
	public static Uri.Builder uriToBuilderWithOutQuery( final Uri pUri )
	{
		// Keeps the scheme, authority, path and fragment.
		return pUri.buildUpon().clearQuery();
	}
	
	public static Uri.Builder appendQueryParam( final ArrayList< Map< String, String > > pParams, final Uri.Builder pBuilder )
	{
		for ( final Map< String, String > params : pParams )
		{
			for ( final Map.Entry< String, String > param : params.entrySet() )
			{
				// appendQueryParameter encodes each name and value, so decoded values from
				// getQueryParamList are encoded again here.
				pBuilder.appendQueryParameter( param.getKey(), param.getValue() );
			}
		}
		return pBuilder;
	}
}
