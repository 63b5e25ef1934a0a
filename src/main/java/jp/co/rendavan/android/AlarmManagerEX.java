package jp.co.rendavan.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * alarm manager extend.
 */
public class AlarmManagerEX
{
	/**
	 * for check broadcast context.
	 */
	protected static Hashtable< Context, BroadcastReceiver > receivers = new Hashtable< Context, BroadcastReceiver >();
	
	/**
	 * save for cancel.
	 */
	protected static Hashtable< BroadcastReceiver, PendingIntent > intents = new Hashtable< BroadcastReceiver, PendingIntent >();
	
	/**
	 * begin broadcast for alarm.
	 * @param  Context            pContext
	 * @param  BroadcastReceiver  pReceiver
	 * @param  Calendar           pCalendar      time for alarm.
	 * @return boolean                           is scheduled.
	 */
	public static boolean execute( final Context pContext, final BroadcastReceiver pReceiver, final Calendar pCalendar )
	{
		// Converts the Calendar to epoch millis and schedules with no extra arguments.
		return execute( pContext, pReceiver, pCalendar.getTimeInMillis(), new HashMapEX() );
	}
	
	/**
	 * begin broadcast for alarm.
	 * @param  Context            pContext
	 * @param  BroadcastReceiver  pReceiver
	 * @param  Calendar           pCalendar      time for alarm.
	 * @param  HashMapEX                     pArguments     arguments for check in reciever.
	 * @return boolean                           is scheduled.
	 */
	public static boolean execute( final Context pContext, final BroadcastReceiver pReceiver, final Calendar pCalendar, final HashMapEX pArguments )
	{
		return execute( pContext, pReceiver, pCalendar.getTimeInMillis(), pArguments );
	}
	
	/**
	 * begin broadcast for alarm.
	 * @param  Context            pContext
	 * @param  BroadcastReceiver  pReceiver
	 * @param  long               pTriggerAtTime 	 date and time. (unix time millis)
	 * @return boolean                           is scheduled.
	 */
	public static boolean execute( final Context pContext, final BroadcastReceiver pReceiver, final long pTriggerAtTime )
	{
		return execute( pContext, pReceiver, pTriggerAtTime, new HashMapEX() );
	}

	/**
	 * begin broadcast for alarm.
	 * @param  Context            pContext
	 * @param  BroadcastReceiver  pReceiver
	 * @param  long               pTriggerAtTime 	 date and time. (unix time millis)
	 * @param  HashMapEX                     pArguments     arguments for check in reciever.
	 * @return boolean                           is scheduled.
	 */
	public static boolean execute( final Context pContext, final BroadcastReceiver pReceiver, final long pTriggerAtTime, final HashMapEX pArguments )
	{
		// Stays false when the time is in the past; nothing is scheduled or recorded then.
		boolean result = false;
		
		// A time equal to the current millisecond is still accepted; only earlier times are
		// rejected.
		if ( pTriggerAtTime < DateUtil.unixtimeMillis() )
		{
			Logger.error( AlarmManagerEX.class, "execute", "triggerAtTime is old.");
		}
		else
		{
			// set trigger time and intent.
			Intent intent = new Intent( pContext, pReceiver.getClass() );
			// Copies the arguments into the intent's extras so the receiver can read them on
			// delivery.
			intent = IntentUtil.Request.get( intent, pArguments );
			
			// begin broadcast
			PendingIntent pending_intent = PendingIntent.getBroadcast( pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager am = ( AlarmManager )pContext.getSystemService( Context.ALARM_SERVICE );
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set( AlarmManager.RTC_WAKEUP, pTriggerAtTime, pending_intent );
			
			// for dump.
			Logger.trace( AlarmManagerEX.class, "execute", "scheduled date is '%s'.", DateUtil.getDateMillis( pTriggerAtTime ) );
			// Only one receiver per context is kept; a second execute with the same context
			// overwrites the entry. Hashtable rejects null keys and values, so a null context or
			// receiver throws here.
			receivers.put( pContext, pReceiver );
			// Kept so that cancel can hand the same PendingIntent back to AlarmManager.
			intents.put( pReceiver, pending_intent );
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * check if exist reserved reciever
	 * @param  Context  pContext
	 */
	public static boolean has( final Context pContext )
	{
		// True if execute succeeded for this context and cancel has not removed it since.
		return receivers.containsKey( pContext );
	}
	
	/**
	 * check if exist reserved reciever
	 * @param  BroadcastReceiver  pRecever
	 */
	public static boolean has( final BroadcastReceiver pRecever )
	{
		return intents.containsKey( pRecever );
	}
	
	/**
	 * cancel reserved reciever service.
	 * @param  Context  pContext
	 */
	public static boolean cancel( final Context pContext, final BroadcastReceiver pReceiver )
	{
		// False only for a null context or receiver.
		boolean result = false;
		if ( pContext == null )
		{
			Logger.error( AlarmManagerEX.class, "cancel", "context is null." );
		}
		else if ( pReceiver == null )
		{
			Logger.error( AlarmManagerEX.class, "cancel", "broadcastReceiver is null." );
		}
		else
		{
			// A receiver that was never scheduled only logs a warning, has no alarm to cancel, and
			// still returns true.
			if ( !has( pReceiver ) )
			{
				Logger.warn( AlarmManagerEX.class, "cancel", "receiver '%s' is not exist.", pReceiver.toString() );
			}
			else
			{
				// cancel.
				AlarmManager am = ( AlarmManager )pContext.getSystemService( Context.ALARM_SERVICE );
				am.cancel( intents.get( pReceiver ) );
			}
			
			// delete.
			AlarmManagerEX.receivers.remove( pContext );
			AlarmManagerEX.intents.remove( pReceiver );
			
			// return.
			Logger.trace( AlarmManagerEX.class, "cancel", "reciever '%s' is cancelled.", pReceiver.toString() );
			result = true;
		}
		
		return result;
	}
	
	/**
	 * trace registered counts.
	 */
	public static void dump()
	{
		Logger.trace( AlarmManagerEX.class, "dump", "receiver count is '%d'.", intents.size() );
		Logger.trace( AlarmManagerEX.class, "dump", "intent count is '%d'.", receivers.size() );
	}
}
