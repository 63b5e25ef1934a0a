package jp.co.rendavan.android;

import java.util.regex.Pattern;

/**
 * string utility.
 */
public class StringUtil
{
	public static boolean empty( final String pValue )
	{
		return pValue == null || pValue.length() == 0;
	}
	
	public static boolean equals( final String pLeft, final String pRight )
	{
		return pLeft == null ? pRight == null : pLeft.equals( pRight );
	}
	
	public static String format( final String pFormat, final Object... pArgs )
	{
		return String.format( pFormat, pArgs );
	}
	
	/**
	 * true if the pattern is found anywhere in the subject.
	 */
	public static boolean preg_match( final String pPattern, final String pSubject )
	{
		return pSubject != null && Pattern.compile( pPattern ).matcher( pSubject ).find();
	}
	
	/**
	 * a null subject gives one null piece.
	 */
	public static String[] preg_split( final String pPattern, final String pSubject )
	{
		return pSubject == null ? new String[] { null } : pSubject.split( pPattern );
	}
}
