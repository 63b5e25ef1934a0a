import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.example.rightsegment.RightSegmentServer;
import com.melvodor.unity.AdvertisingIdPlugin;
import com.melvodor.unity.MelvodorUnityActivity;
import com.y2k.unity.gpgcm.UnityGCMIntentService;
import com.y2k.unity.gpgcm.UnityGCMRegister;
import com.y2k.unity.iab.v3.IaBilling;
import com.zenbevio.notifications.NotificationController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.rendavan.RendaVanSDK;
import jp.co.rendavan.RendaVanSDKCocos2dxBridge;
import jp.co.rendavan.RendaVanSDKUnityBridge;
import jp.co.rendavan.android.net.NetUtil;
import jp.co.rendavan.micro.core.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part of a run and no more: the device, the Play Store and the RightSegment server
 * are stand-ins; the game's C# calls are made once each, and what Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		// Registers a package named com.google.android.gms with the shadow package manager, so
		// package lookups for that name succeed.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		BillingServiceStandIn store = new BillingServiceStandIn(app);
		store.addProduct("coins_100", "¥120", "JPY");
		store.addProduct("coins_500", "¥480", "JPY");
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store);
		RightSegmentServer server = new RightSegmentServer("pocketfootballer").start();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch.setData(Uri.parse("pocketfootballer://match/42"));
		// Extras that mark the launch as coming from a remote notification, read by the activity
		// during setup.
		launch.putExtra("startfrom", "remote").putExtra("notificationTypeId", "3").putExtra("notificationReservedId", "1001");
		// setup() takes the activity through create, start and resume with the launch intent.
		MelvodorUnityActivity activity = Robolectric.buildActivity(MelvodorUnityActivity.class, launch).setup().get();
		System.out.println("activity stored: " + activity.getSharedPreferences("com.melvodor.unity", Context.MODE_PRIVATE).getAll());

		UnityGCMRegister.register("409813764302", "OnRegistered");
		unity();
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Kick-off in 5 minutes").putExtra("title", "Pocket Footballer"), null);
		// Runs the receivers that the ordered broadcast queued on the main looper; they queue the
		// service intent used on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService takes the queued intent off the queue, so the intent is used only
		// once; startCommand(0, 1) passes flags 0 and start id 1.
		Robolectric.buildService(UnityGCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		unity();

		new NotificationController().ScheduleNotification(60, "Pocket Footballer", "Your team has rested",
				"Team rested", "Play a match now", "stamina", 5, "default");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires the first scheduled alarm, which is the notification scheduled just above, and its
		// pending intent runs on the idle below.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification posted: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
					+ " (ticker " + n.tickerText + ")");
		}

		IaBilling.Init("IABInterface", false).GetSkuDetails("coins_100,coins_500");
		unity();
		AdvertisingIdPlugin.GetAdvertisingIdInfo("AdIdReceiver", "OnAdvertisingId");
		unity();

		RendaVanSDKUnityBridge.initialize(activity);
		NetUtil event = new NetUtil();
		event.setMultipart(false);
		event.setParam("eventid", "match_start");
		event.setParam(RendaVanSDK.getAll());
		RendaVanSDK.send(event, server.url("/app/event"));
		RightSegmentServer.Request received = server.poll(5000);
		System.out.println("RightSegment server got " + received.path + " " + received.fields);
		server.close();

		RendaVanSDKCocos2dxBridge.start();
		// Builds MainService from the intent that start() queued and keeps the controller, so the
		// service can be destroyed once the fetch is done.
		ServiceController<MainService> idSync = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("id-sync /get: " + get("http://127.0.0.1:10318/get"));
		idSync.destroy();
	}

	/** Prints what Unity receives next, waiting for it a few seconds at most. */
	private static void unity() throws InterruptedException {
		// Waits until the "Unity" tag has an entry, for at most 500 rounds of 10 ms sleep plus an
		// idle, so roughly 5 s.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("Unity got " + item.msg);
		}
		// Clears every tag, not only "Unity", so the next call sees only new entries.
		ShadowLog.clear();
	}

	private static String get(String url) throws Exception {
		// Tries i = 0..50, 51 attempts 100 ms apart, because the service's listener may not be
		// accepting connections yet.
		for (int i = 0; ; i++) {
			try (InputStream in = new URL(url).openStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (java.net.ConnectException e) {
				// The last ConnectException is rethrown; other IO errors propagate on the first
				// attempt.
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}
}
