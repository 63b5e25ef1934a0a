/*
 * Sleeps the calling thread and, if the sleep is interrupted, sets the interrupt flag again.
 */
package jp.co.rendavan.android;

/**
 * utility.
 */
public class Util
{
	public static void sleep( final long pMillis )
	{
		try
		{
			Thread.sleep( pMillis );
		}
		catch ( final InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}
}
