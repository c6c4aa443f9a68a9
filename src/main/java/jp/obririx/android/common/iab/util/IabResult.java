package jp.obririx.android.common.iab.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one
 * of IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
