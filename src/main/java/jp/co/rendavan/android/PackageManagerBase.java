/*
 * Answers package questions through the context that Resource holds. Both methods log an error and
 * return null or false when no context has been set.
 */
package jp.co.rendavan.android;

import android.content.pm.PackageManager;

/**
 * package manager base.
 */
public class PackageManagerBase
{
	/**
	 * current package name, null without context.
	 */
	public static String getPackageName()
	{
		if ( !Resource.hasContext() )
		{
			Logger.error( PackageManagerBase.class, "getPackageName", "failed to get context." );
			return null;
		}
		return Resource.getContext().getPackageName();
	}
	
	/**
	 * check if the package is installed.
	 */
	public static boolean hasPackageName( final String pPackageName )
	{
		if ( !Resource.hasContext() )
		{
			Logger.error( PackageManagerBase.class, "hasPackageName", "failed to get context." );
			return false;
		}
		try
		{
			// Flags 0 request only basic info; the lookup matters only in that it throws
			// NameNotFoundException for a package that isn't installed.
			Resource.getContext().getPackageManager().getPackageInfo( pPackageName, 0 );
			return true;
		}
		catch ( final PackageManager.NameNotFoundException e )
		{
			return false;
		}
	}
}
