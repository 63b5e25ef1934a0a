/*
 * Posts key/value params as a UTF-8 url-encoded form over HttpURLConnection and returns the
 * response body. Params build up through setParam until a post. postString builds the body with
 * getForm and records the status in responseCode; post wraps the same text in a HashMapEX.
 * getResponseCode and isSuccess read the status left by the latest post, so they only mean
 * something after one.
 */
package jp.co.rendavan.android.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.URIUtil;

/**
 * http client posting its params as a form.
 */
public class NetUtil
{
	protected HashMapEX params = new HashMapEX();
	/**
	 * only the url-encoded form is written; every caller turns multipart off.
	 */
	protected boolean multipart = false;
	/**
	 * Zero, the default, makes HttpURLConnection wait for the connection with no limit; only the
	 * connect phase has a bound.
	 */
	protected int connectTimeout = 0;
	/**
	 * Stays -1 until a status line is read, so isSuccess is false when the post fails before any
	 * response.
	 */
	protected int responseCode = -1;
	
	public void setParam( final Map< String, String > pParams )
	{
		params.merge( pParams );
	}
	
	public void setParam( final String pKey, final String pValue )
	{
		params.set( pKey, pValue );
	}
	
	public void setMultipart( final boolean pMultipart )
	{
		multipart = pMultipart;
	}
	
	public void setConnectTimeout( final int pMillis )
	{
		connectTimeout = pMillis;
	}
	
	/**
	 * post and return the body; null when the connection failed.
	 */
	public String postString( final String pUrl )
	{
		responseCode = -1;
		HttpURLConnection connection = null;
		try
		{
			connection = ( HttpURLConnection )new URL( pUrl ).openConnection();
			connection.setConnectTimeout( connectTimeout );
			connection.setRequestMethod( "POST" );
			connection.setDoOutput( true );
			connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
			final OutputStream out = connection.getOutputStream();
			out.write( getForm().getBytes( "UTF-8" ) );
			out.close();
			responseCode = connection.getResponseCode();
			// A status of 400 or more has its body on the error stream, which may be null; then
			// nothing is read and "" is returned.
			final InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ( in != null )
			{
				final byte[] buffer = new byte[ 4096 ];
				for ( int read; ( read = in.read( buffer ) ) != -1; )
				{
					body.write( buffer, 0, read );
				}
				in.close();
			}
			return body.toString( "UTF-8" );
		}
		catch ( final IOException e )
		{
			Logger.error( this, "postString", "failed to post to '%s': %s", pUrl, e.toString() );
			return null;
		}
		finally
		{
			if ( connection != null )
			{
				connection.disconnect();
			}
		}
	}
	
	/**
	 * post and return the body as a map.
	 */
	public HashMapEX post( final String pUrl )
	{
		return new HashMapEX( postString( pUrl ) );
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public boolean isSuccess()
	{
		// Only 2xx counts: 204 is a success, while 302 and -1 are not.
		return 200 <= responseCode && responseCode < 300;
	}
	
	protected String getForm()
	{
		final StringBuilder result = new StringBuilder();
		for ( final Map.Entry< String, String > param : params.entrySet() )
		{
			// Entries whose value is null are left out, so for a=1, b=null, c=2 the body is
			// a=1&c=2.
			if ( param.getValue() != null )
			{
				result.append( result.length() == 0 ? "" : "&" ).append( URIUtil.urlencode( param.getKey() ) ).append( '=' ).append( URIUtil.urlencode( param.getValue() ) );
			}
		}
		return result.toString();
	}
}
