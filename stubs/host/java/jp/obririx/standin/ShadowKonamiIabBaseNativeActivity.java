/*
 * Stand-in for the engine's billing callbacks (KonamiIabBaseNativeActivity.nativeOn*): each
 * result is printed with what came with it, and the last of each kind is kept.
 */
package jp.obririx.standin;

import java.util.List;

import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KonamiIabBaseNativeActivity.class)
public class ShadowKonamiIabBaseNativeActivity extends ShadowNativeActivity {
	/** The last result of each callback and what came with it (a Purchase or a list). */
	public static volatile IabResult buyResult, consumeResult, inventoryResult, detailsResult;
	public static volatile Purchase bought, consumed;
	public static volatile List<Purchase> inventory;
	public static volatile List<SkuDetails> details;

	public static void forget() {
		buyResult = consumeResult = inventoryResult = detailsResult = null;
		bought = consumed = null;
		inventory = null;
		details = null;
	}

	@Implementation
	public void nativeOnBuyFinished(IabResult result, Purchase info) {
		bought = info;
		buyResult = result;
		Engine.tell("buy: " + result + " " + info);
	}

	@Implementation
	public void nativeOnConsumeFinished(IabResult result, Purchase purchase) {
		consumed = purchase;
		consumeResult = result;
		Engine.tell("consume: " + result + " " + purchase);
	}

	@Implementation
	public void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchases) {
		inventory = purchases;
		inventoryResult = result;
		Engine.tell("inventory: " + result + " " + purchases);
	}

	@Implementation
	public void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> skuDetails) {
		details = skuDetails;
		detailsResult = result;
		Engine.tell("details: " + result + " " + skuDetails);
	}
}
