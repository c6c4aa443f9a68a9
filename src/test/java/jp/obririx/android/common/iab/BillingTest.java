/*
 * Drives MainActivity's in-app billing under Robolectric. Each test builds the activity, waits
 * until it reports it can make payments, then calls a billing method and polls static result
 * fields that the billing activity's shadow records. The @Before hook clears those fields so every
 * test starts with null results, and a test that makes a second call clears them again before it.
 * With the default billing service, buys and consumes fail and the inventory is empty. Installing
 * a PaidBillingService instead makes a buy succeed, and the purchase is signed with that service's
 * own key pair.
 */
package jp.obririx.android.common.iab;

import static jp.obririx.standin.ShadowKonamiIabBaseNativeActivity.bought;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import jp.obririx.Await;
import jp.obririx.MainActivity;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.standin.HostApplication;
import jp.obririx.standin.ShadowKonamiIabBaseNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Request code passed to onActivityResult in buyPaid together with the paid store's answer.
	 */
	static final int RC_IAB_REQUEST = 30573;

	@Before
	public void forget() {
		// The results are static, so without clearing them a value left by the previous test would
		// satisfy the Await conditions at once.
		ShadowKonamiIabBaseNativeActivity.forget();
	}

	private static MainActivity start() {
		// setup() drives the activity through create, start and resume before any billing call is
		// made.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Billing setup finishes asynchronously, so billing methods are called only once
		// canMakePayment turns true.
		Await.until(activity::canMakePayment);
		return activity;
	}

	private static void initialize(KonamiIabBaseNativeActivity activity, String key) {
		// initializeIAB answers through a callback. Null means no answer yet, so Await polls until
		// the callback has set true or false.
		final AtomicReference<Boolean> available = new AtomicReference<Boolean>();
		activity.initializeIAB(key, true, available::set);
		Await.until(() -> available.get() != null);
		// The helper requires initialization to succeed, even for an empty key as in the last
		// test.
		assertTrue(available.get());
	}

	@Test
	public void setupReportsBillingAndSubscriptions() {
		MainActivity activity = start();
		assertTrue(activity.isSubscriptionsSupported());
		// An empty key still initializes, and payments stay possible afterwards.
		initialize(activity, "");
		assertTrue(activity.canMakePayment());
	}

	@Test
	public void setupFailsWithoutTheBillingService() {
		((HostApplication) RuntimeEnvironment.getApplication()).installBillingService(null);
		// start() is not used here because it waits for canMakePayment, which stays false without
		// a billing service.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AtomicReference<Boolean> available = new AtomicReference<Boolean>();
		activity.initializeIAB("", false, available::set);
		Await.until(() -> available.get() != null);
		// With the service removed, setup reports false instead of hanging.
		assertFalse(available.get());
		assertFalse(activity.canMakePayment());
	}

	@Test
	public void playServicesMissingShowsTheErrorDialog() {
		MainActivity activity = start();
		// The services check fails under Robolectric, and the failure leaves an error dialog
		// showing.
		assertFalse(activity.isGooglePlayServicesAvailable());
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void unpaidBuyFails() {
		start().buyItem("coins_100", "payload");
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.buyResult != null);
		assertFalse(ShadowKonamiIabBaseNativeActivity.buyResult.isSuccess());
		// A failed buy leaves the recorded purchase null.
		assertNull(bought);
	}

	@Test
	public void unpaidInventoryIsEmpty() {
		start().getInventory();
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.inventoryResult != null);
		assertTrue(ShadowKonamiIabBaseNativeActivity.inventoryResult.isSuccess());
		assertTrue(ShadowKonamiIabBaseNativeActivity.inventory.isEmpty());
	}

	@Test
	public void itemDetailsOfKnownItemsInTheCallersOrder() {
		MainActivity activity = start();
		// "unknown" has no details, so only two entries come back, in the order asked rather than
		// sorted.
		activity.getItemDetails(new String[] {"starter_pack", "unknown", "coins_100"});
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.detailsResult != null);
		assertEquals(2, ShadowKonamiIabBaseNativeActivity.details.size());
		assertEquals("starter_pack", ShadowKonamiIabBaseNativeActivity.details.get(0).getSku());
		assertEquals("coins_100", ShadowKonamiIabBaseNativeActivity.details.get(1).getSku());
		// The detail's text form carries the item title.
		assertTrue(ShadowKonamiIabBaseNativeActivity.details.get(1).toString().contains("100 Coins"));

		// Clearing the results again makes the next Await wait for the new callback rather than
		// the old one.
		ShadowKonamiIabBaseNativeActivity.forget();
		activity.getItemDetail("unknown");
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.detailsResult != null);
		assertTrue(ShadowKonamiIabBaseNativeActivity.detailsResult.isSuccess());
		// Asking for one unknown SKU is a success with an empty list, not a failure.
		assertTrue(ShadowKonamiIabBaseNativeActivity.details.isEmpty());
	}

	@Test
	public void unpaidConsumeFails() throws Exception {
		// A purchase made from JSON holding only a productId and a purchaseToken, plus a signature
		// string.
		Purchase purchase = new Purchase("{\"productId\":\"coins_100\",\"purchaseToken\":\"t\"}", "sig");
		start().consumeItem(purchase);
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.consumeResult != null);
		assertFalse(ShadowKonamiIabBaseNativeActivity.consumeResult.isSuccess());
		// The consumed purchase is recorded even when consuming fails.
		assertEquals(purchase, ShadowKonamiIabBaseNativeActivity.consumed);
	}

	/** Buys coins_100 from a paid store, whose buy screen signs the purchase right or signs other data. */
	private static MainActivity buyPaid(PaidBillingService store, boolean signRight) throws Exception {
		((HostApplication) RuntimeEnvironment.getApplication()).installBillingService(store);
		// The store is installed before the activity is built, so the activity's setup uses this
		// store.
		MainActivity activity = start();
		// The activity checks purchase signatures against this store's public key.
		initialize(activity, store.publicKey());
		activity.buyItem("coins_100", "payload");
		// getBuyIntent fills pendingPurchase, so this waits until the activity has asked the store
		// for a buy intent.
		Await.until(() -> store.pendingPurchase != null);
		// Signing other data gives a signature that does not match the purchase data that pay
		// returns.
		String signature = store.sign(signRight ? store.pendingPurchase : "other data");
		((KonamiIabBaseNativeActivity) activity).onActivityResult(RC_IAB_REQUEST, Activity.RESULT_OK, store.pay(signature));
		return activity;
	}

	@Test
	public void paidPurchaseIsBoughtListedAndConsumed() throws Exception {
		PaidBillingService store = new PaidBillingService();
		MainActivity activity = buyPaid(store, true);
		assertTrue(ShadowKonamiIabBaseNativeActivity.buyResult.isSuccess());
		assertEquals("coins_100", bought.getSku());

		activity.getInventory();
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.inventory != null);
		// getPurchases adds the owned purchase to the listing.
		assertEquals("coins_100", ShadowKonamiIabBaseNativeActivity.inventory.get(0).getSku());

		activity.consumeItem(bought);
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.consumeResult != null);
		assertTrue(ShadowKonamiIabBaseNativeActivity.consumeResult.isSuccess());
		// Consuming removed the entry whose JSON holds the purchase token.
		assertTrue(store.owned.isEmpty());
	}

	@Test
	public void purchaseWithAWrongSignatureOrNoKeyIsRefused() throws Exception {
		MainActivity activity = buyPaid(new PaidBillingService(), false);
		assertFalse(ShadowKonamiIabBaseNativeActivity.buyResult.isSuccess());
		// The refused buy is still owned by the store, which is what the inventory query below
		// lists.
		assertNull(bought);

		// the shipped key is empty: an owned purchase signed right is refused all the same
		initialize(activity, "");
		// The store signs owned purchases with its real key, but the empty key makes verification
		// fail, so the whole query fails.
		activity.getInventory();
		Await.until(() -> ShadowKonamiIabBaseNativeActivity.inventoryResult != null);
		assertFalse(ShadowKonamiIabBaseNativeActivity.inventoryResult.isSuccess());
		assertTrue(ShadowKonamiIabBaseNativeActivity.inventory.isEmpty());
	}
}
