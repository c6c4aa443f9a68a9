package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details (id, title, price) as the billing service reports them in JSON.
 */
public class SkuDetails {
	private final String mJson;
	private final String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
