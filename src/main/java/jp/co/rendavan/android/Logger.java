/*
 * Writes Android log lines tagged with a class's simple name. trace, warn and error take the
 * caller object or class, and prefix the String.format result with the method name. debug and
 * vardump find the calling class from the stack instead.
 */
package jp.co.rendavan.android;

import android.util.Log;

/**
 * writes to android log under the caller's class name.
 */
public class Logger
{
	public static void trace( final Object pCaller, final String pMethod, final String pFormat, final Object... pArgs )
	{
		Log.v( tag( pCaller ), message( pMethod, pFormat, pArgs ) );
	}
	
	public static void warn( final Object pCaller, final String pMethod, final String pFormat, final Object... pArgs )
	{
		Log.w( tag( pCaller ), message( pMethod, pFormat, pArgs ) );
	}
	
	public static void error( final Object pCaller, final String pMethod, final String pFormat, final Object... pArgs )
	{
		Log.e( tag( pCaller ), message( pMethod, pFormat, pArgs ) );
	}
	
	public static void debug( final String pMessage )
	{
		Log.d( callerTag(), pMessage );
	}
	
	public static void vardump( final Object pValue )
	{
		Log.d( callerTag(), String.valueOf( pValue ) );
	}
	
	protected static String tag( final Object pCaller )
	{
		// Passing a Class lets static code log under it, for example Config.class gives the tag
		// "Config".
		final Class< ? > caller = pCaller instanceof Class ? ( Class< ? > )pCaller : pCaller.getClass();
		return caller.getSimpleName();
	}
	
	protected static String callerTag()
	{
		// [0] is this method, [1] the public logger method, [2] its caller.
		final String name = new Throwable().getStackTrace()[ 2 ].getClassName();
		// For example, "jp.co.rendavan.android.Config" becomes "Config"; a nested class keeps its
		// "Outer$Inner" form.
		return name.substring( name.lastIndexOf( '.' ) + 1 );
	}
	
	protected static String message( final String pMethod, final String pFormat, final Object... pArgs )
	{
		// For example, message("get", "failed %s", "x") gives "get: failed x".
		return pMethod + ": " + String.format( pFormat, pArgs );
	}
}
