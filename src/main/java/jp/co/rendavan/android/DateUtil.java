package jp.co.rendavan.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * date utility.
 */
public class DateUtil
{
	public static long unixtimeMillis()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * local date and time of the unix time millis, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDateMillis( final long pMillis )
	{
		return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US ).format( new Date( pMillis ) );
	}
}
