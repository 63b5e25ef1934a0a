package jp.co.rendavan.android;

import java.io.File;
import java.net.URLConnection;

/**
 * mime type utility.
 */
public class MimeUtil
{
	/**
	 * mime type from the file name's extension; "application/octet-stream" when unknown.
	 */
	public static String get( final File pFile )
	{
		final String result = URLConnection.guessContentTypeFromName( pFile.getName().toLowerCase() );
		return result == null ? "application/octet-stream" : result;
	}
}
