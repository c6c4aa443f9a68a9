/*
 * Wraps the Play billing service's AIDL interface. startSetup binds the service and, once
 * connected, checks support and sets the setup flag that the purchase, query and consume paths
 * check first. A purchase takes two calls: launchPurchaseFlow starts the buy screen, and
 * handleActivityResult takes its result, linked by the stored request code and listener. Queries
 * and consumes each run on a new thread and post their result to the main-looper handler, where a
 * disposed helper drops it. Purchases on both paths must pass verifyPurchase before a caller sees
 * them.
 */
package jp.obririx.android.common.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.Logger;

/**
 * Talks to Google Play's in-app billing service (version 3) through its bound service. Every
 * purchase that the service reports is verified with the app's base64 public key; no key or a bad
 * signature refuses it. Listeners are called on the UI thread; queries run off it.
 */
public class IabHelper {
	public static final String TAG = "IabHelper";

	// Billing service response codes, and the helper's own errors
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, apart from the service's codes, so an IabResult's code
	 * tells which side failed.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	// Keys of the billing service's bundles and intents
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BIND_PACKAGE = "com.android.vending";

	private static final int API_VERSION = 3;

	/**
	 * Holds the application context from the constructor, so the helper does not keep the activity
	 * it was made from.
	 */
	private Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper whatever thread builds the helper, so async results are posted to
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set only at the end of a successful connection and cleared by dispose.
	 */
	private boolean mSetupDone = false;
	/**
	 * Once set it stays set: a late connection is ignored and queued async results are dropped.
	 */
	private boolean mDisposed = false;
	private boolean mSubscriptionsSupported = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase that launchPurchaseFlow started and handleActivityResult finishes
	private int mRequestCode;
	/**
	 * Set only after the buy screen's intent is obtained. handleActivityResult clears it before
	 * calling it, so a repeated result is ignored.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Only stores the key; nothing is bound until startSetup.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and reports whether in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection arriving after dispose is ignored, and the listener is never
				// called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					// In-app support decides the outcome. Subscription support is only recorded,
					// so a device without subscriptions still sets up.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					logDebug("Subscriptions supported: " + mSubscriptionsSupported);
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Reached only when the service answered OK for in-app items at version 3.
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(BIND_PACKAGE);
		// When bindService returns false, onServiceConnected never runs, so the listener is told
		// at once on the calling thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds only if a connection object exists. Afterwards a pending purchase result no longer
	 * matches, because the listener is gone.
	 */
	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/** Asks the service for the item's buy screen and starts it; the result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// Bundle.getInt returns 0, the OK code, when RESPONSE_CODE is missing.
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// Recorded just before the buy screen starts, so handleActivityResult can recognise
			// its result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The empty Intent and zeros are the fill-in intent and flag arguments. The result
			// arrives in the activity's onActivityResult, which must pass it to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** True only for the result of the purchase that launchPurchaseFlow started. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, or no purchase in flight, leaves the result to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing code counts as OK. For example, RESULT_OK with no code but with data and a
		// signature goes on to parsing and verification.
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
		// Only this branch can yield a purchase. RESULT_OK with another code reports that code,
		// RESULT_CANCELED becomes IABHELPER_USER_CANCELLED, and anything else is unknown.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				// Parsed before verification so a failed check can name the sku.
				purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Owned items, and with querySkuDetails the details of those and of moreSkus. An inventory that failed is handed on empty. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				final IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
				// A failed query may have filled inv partway, so a fresh empty inventory is handed
				// on instead.
				final Inventory found = result.isSuccess() ? inv : new Inventory();
				mHandler.post(new Runnable() {
					public void run() {
						// Checked on the UI thread at delivery time, so a dispose made before then
						// suppresses the callback.
						if (!mDisposed) listener.onQueryInventoryFinished(result, found);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					public void run() {
						if (!mDisposed) listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
		if (!mSetupDone) return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
		try {
			int response = queryPurchases(inv);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails) {
				response = querySkuDetails(inv, moreSkus);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Reads owned items page by page, passing each page's continuation token into the next call,
	 * starting from null, until the token is empty or absent. One bad signature fails the whole
	 * query, even after earlier purchases were added.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
			// The two lists are read as parallel: data at index i pairs with signature at index i.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				if (!verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
					Logger.w(TAG, "Purchase signature verification FAILED.");
					return IABHELPER_VERIFICATION_FAILED;
				}
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned skus come first, then the moreSkus entries not already listed. For example, owned
		// [a] with moreSkus [a, b] gives [a, b].
		ArrayList<String> skuList = new ArrayList<String>();
		for (Purchase p : inv.getAllPurchases()) skuList.add(p.getSku());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With nothing to ask about, no service call is made and the query succeeds.
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(ITEM_ID_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> responseList = skuDetails.getStringArrayList(DETAILS_LIST);
		if (responseList == null) return IABHELPER_BAD_RESPONSE;
		// Stored by productId, so a repeated id keeps the later entry.
		for (String json : responseList) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private IabResult consume(Purchase purchase) {
		if (!mSetupDone) return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
		String token = purchase.getToken();
		// An absent purchaseToken parses to an empty string and is refused here without a service
		// call.
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	/** True when signature is the SHA1withRSA signature of signedData under the base64 X.509 public key. */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Every empty argument and every exception below ends in false, so callers see only true
		// or false.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The check is over the UTF-8 bytes of the exact JSON string the service returned, so
			// reformatted JSON would not match.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Logger.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) Logger.d(TAG, msg);
	}
}
