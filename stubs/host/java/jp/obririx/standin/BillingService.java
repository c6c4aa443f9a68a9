/*
 * Stand-in for Google Play's in-app billing service, which cannot be had here. It answers unpaid:
 * billing (and subscriptions) supported, nothing owned, every buy request refused, nothing to
 * consume. It knows the products of billing-catalogue.properties beside it and gives the details
 * of those alone.
 */
package jp.obririx.standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import jp.obririx.android.common.iab.util.IabHelper;

public class BillingService extends IInAppBillingService.Stub {
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Properties catalogue = new Properties();

	public BillingService() {
		try (Reader in = new InputStreamReader(BillingService.class.getResourceAsStream("billing-catalogue.properties"), StandardCharsets.UTF_8)) {
			catalogue.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Answers OK whatever apiVersion and type are asked for, whereas Google Play answers
		// billing unavailable (3) for an API version it does not serve.
		return IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList(IabHelper.ITEM_ID_LIST)) {
			String entry = catalogue.getProperty(sku);
			if (entry == null) continue;
			String[] titleAndPrice = entry.split("\\|");
			try {
				details.add(new JSONObject().put("productId", sku).put("type", type)
						.put("title", titleAndPrice[0].trim()).put("price", titleAndPrice[1].trim()).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(IabHelper.DETAILS_LIST, details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return answer(RESULT_BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores the continuation token and puts no item-id list beside the data and signature
		// lists, unlike Google Play, which also lists the owned item ids.
		Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
		answer.putStringArrayList(IabHelper.INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		answer.putStringArrayList(IabHelper.INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	protected static Bundle answer(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt(IabHelper.RESPONSE_CODE, responseCode);
		return bundle;
	}
}
