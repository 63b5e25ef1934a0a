/*
 * Drives IaBilling end to end under Robolectric. bindService for the Play Store billing component
 * is answered by BillingServiceStandIn, which holds two products: "a" priced in JPY and "b" in
 * USD. Every test reads IaBilling's Unity messages back from the log tag "Unity" through unity(),
 * which strips the "IAB." receiver prefix; json() then splits off the method name. Purchases go
 * through open(), which calls RequestPurchase and builds the IabPurchaseActivity it started, and
 * then answer(), which hands that activity the result the purchase screen would return. buy()
 * chains both steps with a paid result.
 */
package com.y2k.unity.iab.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.melvodor.unity.MelvodorUnityActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IaBillingTest {
	private Application app;
	/**
	 * Holds the products and the purchases made through it, so what is owned after buy, Consume or
	 * RestoreTransactions is decided here.
	 */
	private BillingServiceStandIn store;
	private IaBilling billing;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Creating the launch activity makes it Unity's current activity before IaBilling is set
		// up.
		Robolectric.buildActivity(MelvodorUnityActivity.class).create();
		store = new BillingServiceStandIn(app);
		store.addProduct("a", "¥120", "JPY");
		store.addProduct("b", "$0.99", "USD");
		// Matching this component name lets the bind that IaBilling makes reach store instead of
		// failing.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store);
		// Cleared before Init so that Init builds a new instance on this test's application rather
		// than returning the one a previous test left in the static field.
		forgetInstance();
		billing = IaBilling.Init("IAB", false);
	}

	// The singleton outlives a test, with the previous test's application and helper.
	private static void forgetInstance() throws Exception {
		Field f = IaBilling.class.getDeclaredField("_instance");
		f.setAccessible(true);
		// A null target is passed because _instance is static.
		f.set(null, null);
	}

	/** Runs the main looper until Unity gets a message; returns it as "Method: message". */
	private static String unity() throws InterruptedException {
		// Tries up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
		// before giving up.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			if (!logs.isEmpty()) {
				// Exactly one message is expected per call; clearing the log keeps the next
				// unity() call from seeing this one again.
				assertEquals(1, logs.size());
				ShadowLog.clear();
				// Strips the receiver name "IAB." given to Init, leaving for example
				// "OnCanceledPurchase: ".
				return logs.get(0).msg.substring("IAB.".length());
			}
			Thread.sleep(10);
		}
		throw new AssertionError("nothing sent to Unity");
	}

	private static JSONObject json(String message, String method) throws Exception {
		assertTrue(message, message.startsWith(method + ": "));
		// Skips the method name plus ": ", so "OnPurchased: {...}" yields only the JSON after the
		// colon and space.
		return new JSONObject(message.substring(method.length() + 2));
	}

	private IaBilling.IabPurchaseActivity open(String sku) {
		billing.RequestPurchase(sku, "dev-" + sku);
		// RequestPurchase starts the host activity through the application; its intent is taken
		// here and used to build the activity, so onCreate runs the purchase request.
		Intent host = shadowOf(app).getNextStartedActivity();
		IaBilling.IabPurchaseActivity a = Robolectric.buildActivity(IaBilling.IabPurchaseActivity.class, host).create().get();
		// Idling runs what the activity posted during creation before the test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void answer(IaBilling.IabPurchaseActivity a, int resultCode, Intent data) {
		// Uses the request code the activity gave its intent sender, so onActivityResult treats
		// the reply as the answer to its own request.
		a.onActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	/** Buys sku, paying on the purchase screen, and returns the receipt Unity got. */
	private JSONObject buy(String sku) throws Exception {
		IaBilling.IabPurchaseActivity a = open(sku);
		// store.pay takes the intent the purchase screen was started with and returns the result
		// data a paid purchase carries.
		answer(a, Activity.RESULT_OK, store.pay(shadowOf(app).getNextStartedActivity()));
		JSONObject receipt = json(unity(), "OnPurchased");
		// The host activity closes itself once it has reported.
		assertTrue(a.isFinishing());
		return receipt;
	}

	@Test
	public void skuDetailsGoToTheReceiverSavedByInit() throws Exception {
		forgetInstance();
		// GetInstance after the instance is reset still reports to "IAB", so the receiver name set
		// by Init outlives the instance.
		IaBilling.GetInstance().GetSkuDetails("a,x,b");
		String m = unity();
		assertTrue(m, m.startsWith("OnGetSkuList: "));
		// 14 is the length of "OnGetSkuList: ".
		JSONArray skus = new JSONArray(m.substring(14));
		// "x" is not a store product, so only a and b come back, in the order they were asked for.
		assertEquals(2, skus.length());
		// Each array entry is itself JSON text rather than a nested object.
		JSONObject a = new JSONObject(skus.getString(0));
		assertEquals("a", a.getString("productId"));
		assertEquals("¥120", a.getString("price"));
		assertEquals("JPY", a.getString("price_currency_code"));
		assertEquals("b", new JSONObject(skus.getString(1)).getString("productId"));
	}

	@Test
	public void withoutBillingServiceEveryCallReportsAnError() throws Exception {
		// Makes the bind fail, so IaBilling finds no billing service.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		billing.GetSkuDetails("a");
		assertEquals("OnErrorGetSkuList: Billing service unavailable on device. (response: Billing Unavailable)",
				unity());
		billing.RestoreTransactions();
		assertTrue(unity().startsWith("OnErrorRestoredTransactions: Billing service unavailable"));
		IaBilling.IabPurchaseActivity a = open("a");
		assertTrue(unity().startsWith("OnErrorPurchased: Billing service unavailable"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void purchaseIsSavedUntilConsumed() throws Exception {
		JSONObject r = buy("a");
		assertEquals("JPY", r.getString("currencyCode"));
		JSONObject data = new JSONObject(r.getString("receipt"));
		assertEquals("a", data.getString("productId"));
		assertEquals("dev-a", data.getString("developerPayload"));
		// The receipt Unity got is kept verbatim until it is consumed.
		assertEquals(r.toString(), billing.getUnprocessedPurchadedReceipt());

		billing.Consume(r.getString("receipt"), r.getString("signature"));
		JSONObject consumed = json(unity(), "OnCosumed");
		assertEquals(r.getString("receipt"), consumed.getString("receipt"));
		assertEquals(r.getString("signature"), consumed.getString("signature"));
		// Consuming resets the kept receipt to the empty string.
		assertEquals("", billing.getUnprocessedPurchadedReceipt());

		// consumed already: the service refuses
		billing.Consume(r.getString("receipt"), r.getString("signature"));
		assertTrue(unity().startsWith("OnErrorConsumed: Error consuming sku a (response: Item Not Owned)"));
	}

	@Test
	public void restoredPurchasesAreConsumedWithoutClearingTheSavedReceipt() throws Exception {
		JSONObject a = buy("a");
		JSONObject b = buy("b");
		// Only the latest purchase is kept: b replaced a.
		assertEquals(b.toString(), billing.getUnprocessedPurchadedReceipt());

		billing.RestoreTransactions();
		String m = unity();
		assertTrue(m, m.startsWith("OnRestoredTransactions: "));
		// 24 is the length of "OnRestoredTransactions: ".
		JSONArray owned = new JSONArray(m.substring(24));
		assertEquals(2, owned.length());
		// Owned purchases come back in the order they were bought, with the same receipt and
		// signature Unity got when buying.
		assertEquals(a.getString("receipt"), owned.getJSONObject(0).getString("receipt"));
		assertEquals(b.getString("signature"), owned.getJSONObject(1).getString("signature"));

		// another order consumed: b's receipt stays saved
		billing.Consume(a.getString("receipt"), a.getString("signature"));
		json(unity(), "OnCosumed");
		// ConsumeRestoredTransaction takes the whole restored entry as JSON text.
		billing.ConsumeRestoredTransaction(owned.getJSONObject(1).toString());
		json(unity(), "OnCosumed");
		assertEquals(b.toString(), billing.getUnprocessedPurchadedReceipt());

		billing.RestoreTransactions();
		// Both purchases are consumed, so the store owns nothing.
		assertEquals("OnRestoredTransactions: []", unity());
		// clearAllUnprocessedData drops the kept receipt that consuming left in place.
		billing.clearAllUnprocessedData();
		assertEquals("", billing.getUnprocessedPurchadedReceipt());
	}

	@Test
	public void cancelledOwnedAndUnknownPurchases() throws Exception {
		IaBilling.IabPurchaseActivity a = open("a");
		// Pops the purchase screen's intent, so buy("b") below pays on b's screen and not on this
		// one.
		assertNotNull(shadowOf(app).getNextStartedActivity());
		answer(a, Activity.RESULT_CANCELED, null);
		// A cancel carries an empty message.
		assertEquals("OnCanceledPurchase: ", unity());
		assertTrue(a.isFinishing());

		buy("b");
		// b is owned and not consumed, so the store refuses a second purchase of it.
		a = open("b");
		assertEquals("OnItemAlreadyOwned: ", unity());
		assertTrue(a.isFinishing());

		a = open("x");
		// "x" is unknown to the store.
		assertEquals("OnErrorPurchased: Unable to buy item (response: Item Unavailable)", unity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void purchasePaidAfterASkuQueryRanWhileItsScreenWasOpen() throws Exception {
		IaBilling.IabPurchaseActivity a = open("a");
		// A sku query while the purchase screen is open must not disturb the pending purchase; the
		// paid result is still reported and kept.
		billing.GetSkuDetails("b");
		assertTrue(unity().startsWith("OnGetSkuList: "));
		answer(a, Activity.RESULT_OK, store.pay(shadowOf(app).getNextStartedActivity()));
		assertEquals(json(unity(), "OnPurchased").toString(), billing.getUnprocessedPurchadedReceipt());
	}
}
