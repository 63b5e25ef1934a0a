package jp.co.rendavan.android;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * package manager extend.
 */
public class PackageManagerUtil extends PackageManagerBase
{
	/**
	 * get last element of current package name.
	 * @return  String  postfix.
	 */
	public static String getPackageNamePostfix()
	{
		// The dot is escaped because the separator is a regular expression. "com.example.game"
		// gives "game"; a name with no dot comes back whole.
		final String[] nodes = StringUtil.preg_split( "\\.", getPackageName() );
		return nodes[ nodes.length - 1 ];
	}

	/**
	 * check if lite version.
	 * this function check package name if has 'lite'.
	 * @return  boolean                     true if lite version.
	 */
	public static boolean isLite()
	{
		// Depends only on the package name, not on any build flag.
		return StringUtil.preg_match( "lite", getPackageName() );
	}
	
	/**
	 * get signature as "postfix/version name".
	 * @return  String  signature.
	 */
	public static String getSignature()
	{
		// For example "game/1.2.0". If the version name cannot be read, String.format prints
		// "null", as in "game/null".
		return String.format( "%s/%s", getPackageNamePostfix(), getVersionName() );
	}
	
	/**
	 * check if has twitter.
	 * @return  boolean                true if exist.
	 */
	public static boolean hasTwitter()
	{
		return hasPackageName( "com.twitter.android" );
	}

	/**
	 * check if has facebook.
	 * @return  boolean                true if exist.
	 */
	public static boolean hasFacebook()
	{
		return hasPackageName( "com.facebook.katana" );
	}
	
	/**
	 * get current package version code.
	 * @return  int   version code.
	 */
	public static int getVersionCode()
	{
		// 0 means no context was available. The -1 set below means the lookup itself failed, so
		// callers can tell the two apart.
		int result = 0;
		
		if ( !Resource.hasContext() )
		{
			Logger.error( PackageManagerUtil.class, "getVersionCode", "failed to get context." );
		}
		else
		{
			result = -1;
			try
			{
				result = Resource.getContext().getPackageManager().getPackageInfo( Resource.getContext().getPackageName(), PackageManager.GET_ACTIVITIES ).versionCode;
			}
			catch ( final Exception e )
			{
			}
		}
		
		return result;
	}
	
	/**
	 * get current package version name.
	 * @return String                       version name.
	 */
	public static String getVersionName()
	{
		// Null both when there is no context and when the lookup fails.
		String result = null;
		
		if ( !Resource.hasContext() )
		{
			Logger.error( PackageManagerUtil.class, "getVersionName", "failed to get context." );
		}
		else
		{
			try
			{
				result = Resource.getContext().getPackageManager().getPackageInfo( Resource.getContext().getPackageName(), PackageManager.GET_ACTIVITIES ).versionName;
			}
			catch ( final Exception e )
			{
			}
		}
		
		return result;
	}
	
	/**
	 * get file root path.
	 * @return String                        get package access path.
	 */
	public static String getRoot()
	{
		// Null when there is no context or the files directory cannot be read.
		String result = null;
		
		if ( !Resource.hasContext() )
		{
			Logger.error( PackageManagerUtil.class, "getVersionName", "failed to get context." );
		}
		else
		{
			try
			{
				result = Resource.getContext().getFilesDir().getAbsolutePath();
			}
			catch ( final Exception e )
			{
			}
		}
		
		return result;
	}
	
	/**
	 * get sdk version.
	 * @return  int  sdk version.
	 */
	@TargetApi( value = Build.VERSION_CODES.DONUT )
	public static int getVersionSDK()
	{
		// Build.VERSION.SDK_INT exists from DONUT onward, which is what the annotation declares.
		return Build.VERSION.SDK_INT;
	}
}
