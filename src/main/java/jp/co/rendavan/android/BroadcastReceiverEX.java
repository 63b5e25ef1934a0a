package jp.co.rendavan.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * broadcast receiver ex.
 */
public class BroadcastReceiverEX extends BroadcastReceiver
{
	/**
	 * Stores the first context it receives when Resource has none. This lets helpers that read
	 * Resource.getContext() work when the process was started by an alarm broadcast.
	 */
	@Override
	public void onReceive( final Context pContext, final Intent pIntent )
	{
		// keep context.
		if ( Resource.hasContext() == false )
		{
			Resource.initialize( pContext );
		}
	}
	
	/**
	 * start activity.
	 * @param  Context     pContext
	 * @param  Class       pClass
	 */
	public boolean startActivity( final Context pContext, final Class pClass )
	{
		// Starts the activity with no extras.
		Intent intent = new Intent( pContext, pClass );
		return startActivity( pContext, pClass, intent );
	}
	
	/**
	 * start activity.
	 * @param  Context     pContext
	 * @param  Class       pClass
	 * @param  HashMapEX  pArguments		 argument.
	 */
	public boolean startActivity( final Context pContext, final Class pClass, final HashMapEX pArguments )
	{
		Intent intent = new Intent( pContext, pClass );
		// Copies the arguments into the intent as extras.
		intent = IntentUtil.Request.get( intent, pArguments );
		return startActivity( pContext, pClass, intent );
	}
	
	/**
	 * start activity.
	 * @param  Context     pContext
	 * @param  Class       pClass
	 * @param  Intent      pIntent
	 */
	public boolean startActivity( final Context pContext, final Class pClass, final Intent pIntent )
	{
		boolean result = false;
		
		// Overrides any component already set on the given intent, and changes the caller's intent
		// in place.
		pIntent.setClass( pContext, pClass );
		// NEW_TASK is required because a receiver's context is not an Activity.
		pIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		PendingIntent pending_intent = PendingIntent.getActivity( pContext, 0, pIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		try
		{
			// Send failures are logged and reported as false instead of thrown.
			pending_intent.send();
			result = true;
		}
		catch ( final Exception e )
		{
			Logger.error( this, "startActivity", "failed to start activity." );
		}
		
		return result;
	}
}
