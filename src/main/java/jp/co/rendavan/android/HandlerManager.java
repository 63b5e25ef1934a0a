package jp.co.rendavan.android;

import android.os.Handler;
import android.os.Looper;

/**
 * keeps a handler of the main thread.
 */
public class HandlerManager
{
	protected static Handler handler = null;
	
	public static void initialize()
	{
		handler = new Handler( Looper.getMainLooper() );
	}
}
