/*
 * Extends the billing service so that buys succeed. getBuyIntent records a JSON purchase for the
 * SKU and answers OK with a buy intent. pay turns that pending purchase into an owned one and
 * builds the result intent. getPurchases adds owned purchases to the base answer, and
 * consumePurchase removes them. Signatures are SHA1withRSA from a 1024-bit RSA key pair made in
 * the constructor, and tests pass its public key to the activity. pay reads pendingPurchase, so
 * getBuyIntent must run first, through buyItem.
 */
package jp.obririx.android.common.iab;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.standin.BillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The billing stand-in set to paid, for tests only: buys succeed, signed with a key pair made here. */
class PaidBillingService extends BillingService {
	final KeyPair keys;
	/**
	 * Owned purchase JSON, keyed by its hash code as text. The same JSON stored twice overwrites
	 * one entry, and LinkedHashMap keeps listing order oldest first.
	 */
	final Map<String, String> owned = new LinkedHashMap<String, String>();
	/**
	 * Null until the first getBuyIntent. Each later call replaces it.
	 */
	String pendingPurchase;

	PaidBillingService() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	String publicKey() {
		// The X.509-encoded public key in Base64 with no line breaks.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		// Signs the UTF-8 bytes, so the checker must verify exactly the same string.
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	/** What the buy screen hands back once the user has paid; the purchase is owned from then on. */
	Intent pay(String signature) {
		// The purchase is owned whatever signature is given. A wrong one only makes verification
		// fail.
		owned.put(pendingPurchase.hashCode() + "", pendingPurchase);
		return new Intent().putExtra(IabHelper.INAPP_PURCHASE_DATA, pendingPurchase)
				.putExtra(IabHelper.INAPP_DATA_SIGNATURE, signature);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		try {
			// For example, coins_100 with payload "payload" gives productId coins_100,
			// developerPayload payload and purchaseToken token-coins_100.
			pendingPurchase = new JSONObject().put("productId", sku).put("developerPayload", developerPayload)
					.put("purchaseToken", "token-" + sku).toString();
		} catch (Exception e) {
			// JSONObject.put declares a checked JSONException, which this unchecked wrapper lets
			// through the override.
			throw new IllegalStateException(e);
		}
		Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
		// An empty, immutable PendingIntent. The tests answer the buy through onActivityResult
		// with pay's intent instead of launching it.
		answer.putParcelable(IabHelper.BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
		// Appending to the base answer's lists keeps each data entry and its signature at the same
		// index.
		ArrayList<String> signatures = answer.getStringArrayList(IabHelper.INAPP_DATA_SIGNATURE_LIST);
		for (String data : owned.values()) {
			answer.getStringArrayList(IabHelper.INAPP_PURCHASE_DATA_LIST).add(data);
			try {
				signatures.add(sign(data));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> e : owned.entrySet()) {
			// The token is matched with its quotes, so "token-coins_100" matches only that exact
			// JSON value and not a longer token.
			if (e.getValue().contains("\"" + purchaseToken + "\"")) {
				// Returning right after the remove stops iteration over the changed map, which
				// would otherwise throw ConcurrentModificationException.
				owned.remove(e.getKey());
				return IabHelper.BILLING_RESPONSE_RESULT_OK;
			}
		}
		// Tokens the store does not own fall back to the base answer.
		return super.consumePurchase(apiVersion, packageName, purchaseToken);
	}
}
