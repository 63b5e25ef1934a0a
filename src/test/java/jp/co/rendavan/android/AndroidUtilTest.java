/*
 * Exercises the small Android helpers that take their context from Resource. AlarmManagerEX and
 * BroadcastReceiverEX schedule and receive alarm broadcasts, IntentUtil builds request intents and
 * starts activities, PackageManagerUtil reads the app's own package, and Idfa fetches the
 * advertising id. setUp hands the application to Resource.initialize and prepares arguments with
 * id "7", which assertStarted and the alarm test expect to find as a string extra. tearDown drops
 * the kept context again.
 */
package jp.co.rendavan.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.rendavan.android.ad.Idfa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mobiledeeplinking.android.MobileDeepLinking;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest
{
	private Application app;
	/**
	 * Carried into intents as extras; assertStarted checks that its id "7" arrives.
	 */
	private HashMapEX arguments;

	private void install( final String pPackageName )
	{
		// Registers a package, so lookups by that name find it installed.
		shadowOf( app.getPackageManager() ).addPackage( pPackageName );
	}

	private void assertStarted( final Class< ? > pClass )
	{
		// Pops the started intent, so each call checks a different one.
		final Intent started = shadowOf( app ).getNextStartedActivity();
		assertEquals( pClass.getName(), started.getComponent().getClassName() );
		assertEquals( "7", started.getStringExtra( "id" ) );
	}

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		Resource.initialize( app );
		arguments = new HashMapEX();
		arguments.set( "id", "7" );
	}

	@After
	public void tearDown()
	{
		// later tests start, as a new process does, with no kept context.
		Resource.context = null;
	}

	@Test
	public void alarmManagerEXRefusesPastTimesSchedulesWithArgumentsAndCancels()
	{
		final BroadcastReceiverEX receiver = new BroadcastReceiverEX();
		final ShadowAlarmManager alarms = shadowOf( ( AlarmManager )app.getSystemService( Context.ALARM_SERVICE ) );
		// A trigger time one second in the past is refused, leaving no alarm and has() false.
		assertFalse( AlarmManagerEX.execute( app, receiver, System.currentTimeMillis() - 1000, arguments ) );
		assertTrue( alarms.getScheduledAlarms().isEmpty() );
		assertFalse( AlarmManagerEX.has( app ) );

		// 86400000 ms is one day ahead.
		final long at = System.currentTimeMillis() + 86400000L;
		assertTrue( AlarmManagerEX.execute( app, receiver, at, arguments ) );
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The wakeup clock type is used, and the exact requested time is kept.
		assertEquals( AlarmManager.RTC_WAKEUP, alarm.getType() );
		assertEquals( at, alarm.getTriggerAtMs() );
		// The alarm's PendingIntent targets the receiver class, with the arguments as extras.
		final Intent broadcast = shadowOf( alarm.operation ).getSavedIntent();
		assertEquals( BroadcastReceiverEX.class.getName(), broadcast.getComponent().getClassName() );
		assertEquals( "7", broadcast.getStringExtra( "id" ) );
		// has() answers true for both the context and the receiver once an alarm is scheduled.
		assertTrue( AlarmManagerEX.has( app ) && AlarmManagerEX.has( receiver ) );

		// cancel reports success and removes the alarm, after which has() is false either way.
		assertTrue( AlarmManagerEX.cancel( app, receiver ) );
		assertTrue( alarms.getScheduledAlarms().isEmpty() );
		assertFalse( AlarmManagerEX.has( app ) || AlarmManagerEX.has( receiver ) );
	}

	@Test
	public void broadcastReceiverEXKeepsTheContextAndStartsAnActivityWithArguments()
	{
		// Cleared first, so the next assertion proves that onReceive itself stored the context.
		Resource.context = null;
		final BroadcastReceiverEX receiver = new BroadcastReceiverEX();
		receiver.onReceive( app, new Intent() );
		assertSame( app, Resource.getContext() );

		assertTrue( receiver.startActivity( app, MobileDeepLinking.class, arguments ) );
		// Peeking leaves the intent in place for assertStarted to pop.
		final Intent started = shadowOf( app ).peekNextStartedActivity();
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue( ( started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
		assertStarted( MobileDeepLinking.class );
	}

	@Test
	public void intentUtilBuildsRequestsAndStartsAnActivityFromAClass()
	{
		final File file = new File( "Shot.PNG" );
		// The send intent is wrapped in a chooser titled with the second argument.
		final Intent chooser = IntentUtil.Request.getSend( file, "Share" );
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		assertEquals( "Share", chooser.getCharSequenceExtra( Intent.EXTRA_TITLE ) );
		final Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		// The type follows the file extension, upper-case ".PNG" included.
		assertEquals( "image/png", send.getType() );
		assertEquals( Uri.fromFile( file ), send.getParcelableExtra( Intent.EXTRA_STREAM ) );

		// Expected action and data pairs, in the same order as the intents array below.
		final String[][] expected = {
			{ Intent.ACTION_VIEW, "pocketfootballer://match" },
			{ Intent.ACTION_VIEW, "market://details?id=com.melvodor.pocket_footballer" },
			{ Intent.ACTION_DIAL, "tel:0123" },
			{ Intent.ACTION_CALL, "tel:0123" },
			{ Intent.ACTION_SENDTO, "mailto:a@b.example" },
		};
		final Intent mail = IntentUtil.Request.getMailto( "a@b.example", "Hi", "Body" );
		final Intent[] intents = { IntentUtil.Request.getBrowser( "pocketfootballer://match" ), IntentUtil.Request.getMarket(),
			IntentUtil.Request.getDial( "0123" ), IntentUtil.Request.getCall( "0123" ), mail };
		for ( int i = 0; i < intents.length; i++ )
		{
			assertEquals( expected[ i ][ 0 ], intents[ i ].getAction() );
			assertEquals( expected[ i ][ 1 ], intents[ i ].getDataString() );
		}
		assertEquals( "Hi", mail.getStringExtra( Intent.EXTRA_SUBJECT ) );
		assertEquals( "Body", mail.getStringExtra( Intent.EXTRA_TEXT ) );

		final Intent speech = IntentUtil.Request.getRecognizer( "Say" );
		assertEquals( RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction() );
		assertEquals( "Say", speech.getStringExtra( RecognizerIntent.EXTRA_PROMPT ) );
		assertEquals( RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, speech.getStringExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL ) );
		final Intent heard = new Intent().putStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS, new ArrayList<>( Arrays.asList( "b", "a" ) ) );
		// Results come back in the order given; an intent without results yields an empty array
		// rather than null.
		assertArrayEquals( new String[] { "b", "a" }, IntentUtil.getRecognizer( heard ) );
		assertArrayEquals( new String[ 0 ], IntentUtil.getRecognizer( new Intent() ) );

		// IntentUtil.startActivity takes no context, so Resource is switched to a set-up activity
		// first.
		Resource.initialize( Robolectric.buildActivity( Activity.class ).setup().get() );
		assertTrue( IntentUtil.startActivity( MobileDeepLinking.class, arguments ) );
		assertStarted( MobileDeepLinking.class );
	}

	@Test
	public void packageManagerUtilReadsTheGamesPackage()
	{
		// The postfix is the last dot-separated segment of the package name.
		assertEquals( "pocket_footballer", PackageManagerUtil.getPackageNamePostfix() );
		assertFalse( PackageManagerUtil.isLite() );
		// The signature joins that postfix and the version name with a slash.
		assertEquals( "pocket_footballer/1.0.0", PackageManagerUtil.getSignature() );
		assertFalse( PackageManagerUtil.hasTwitter() );
		install( "com.twitter.android" );
		assertTrue( PackageManagerUtil.hasTwitter() );

		Resource.context = null;
		// Without a kept context, the postfix is null rather than an error.
		assertNull( PackageManagerUtil.getPackageNamePostfix() );
	}

	@Test
	public void idfaAnswersOnTheMainThreadOnlyWhenAskedFromIt() throws Exception
	{
		// With the Play services package installed, Idfa has somewhere to look the id up.
		install( "com.google.android.gms" );
		final Object[] answer = new Object[ 3 ];
		assertTrue( Idfa.initialize( ( id, limit ) -> {
			answer[ 0 ] = id;
			answer[ 1 ] = limit;
			answer[ 2 ] = Looper.myLooper();
		} ) );
		// Polls for up to five seconds, idling the main looper each round, because the answer
		// arrives through the main looper.
		final long end = System.currentTimeMillis() + 5000;
		while ( answer[ 0 ] == null )
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 10 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
		assertEquals( AdvertisingIdClient.getAdvertisingIdInfo( app ).getId(), answer[ 0 ] );
		assertEquals( false, answer[ 1 ] );
		// The listener ran on the main looper, since initialize was called from the main thread.
		assertSame( Looper.getMainLooper(), answer[ 2 ] );

		final boolean[] started = { true };
		// Called from a plain thread, initialize is expected to return false.
		final Thread other = new Thread( () -> started[ 0 ] = Idfa.initialize( ( Idfa.Listener )null ) );
		other.start();
		other.join();
		assertFalse( started[ 0 ] );
	}
}
