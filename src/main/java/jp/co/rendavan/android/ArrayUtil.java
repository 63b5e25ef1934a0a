package jp.co.rendavan.android;

import java.util.Arrays;

/**
 * array utility.
 */
public class ArrayUtil
{
	public static String join( final String pGlue, final String[] pValues )
	{
		return join( pGlue, Arrays.asList( pValues ) );
	}
	
	public static String join( final String pGlue, final Iterable< String > pValues )
	{
		return String.join( pGlue, pValues );
	}
}
