/*
 * Connects a native activity to in-app billing. onCreate first checks Google Play services, and
 * then a subclass calls one of the initializeIAB overloads to build the IabHelper and start its
 * asynchronous setup; that setup sets the flag that canMakePayment reports. The buy, inventory,
 * item-detail and consume requests each post to the UI thread, call the helper there, and pass its
 * result to the matching native callback. onActivityResult forwards activity results to the
 * helper. onDestroy disposes the helper and sets it to null, and the setup callbacks check for
 * that null.
 */
package jp.obririx.android.common.iab;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.Logger;
import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

public class KonamiIabBaseNativeActivity extends NativeActivity {
	public static final String TAG = KonamiIabBaseNativeActivity.class.getSimpleName();

	/**
	 * Created by initializeIAB and set to null in onDestroy. The request methods use it directly,
	 * so an initializeIAB overload must run before any of them.
	 */
	protected IabHelper mHelper;
	/**
	 * Written only from the setup callback. It stays false until setup succeeds, and it also stays
	 * false when setup fails or the helper was disposed first.
	 */
	protected boolean mIsIabAvailable;
	
	// Request code for the in-app billing purchase flow
	static final int RC_IAB_REQUEST = 30573;
	/**
	 * Set by checkGooglePlayServicesAvailable each time the activity is created.
	 */
	protected boolean mIsGooglePlayServicesAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation, so the flag reflects the device state when the activity starts.
		checkGooglePlayServicesAvailable();

		// デフォルトをfalseとして初期化しておく
		mIsIabAvailable = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			if (mHelper != null) mHelper.dispose();
		}catch (Exception e) {}
		mHelper = null;
	}

	/**
	 * When the helper reports a result as handled, the superclass is skipped. With no helper yet,
	 * every result goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** GooglePlayServiceの状態を確認する 
	 * true の場合、GooglePlayServicesのサポートが受けられる
	 **/
	private void checkGooglePlayServicesAvailable() {
		// Reset first so that any non-success code leaves the flag false.
		mIsGooglePlayServicesAvailable = false;
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );
		if ( resultCode != ConnectionResult.SUCCESS ) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, this, 9000 );
			// For a non-success code the library may return a dialog for the user; a null dialog
			// means none is offered, so nothing is shown.
			if ( dialog != null ) {
				dialog.show();
			}
		} else {
			mIsGooglePlayServicesAvailable = true;
		}
	}

	/** IAB初期化処理 
	 * 継承した先でonCreate時に呼び出しておく
	 * @param base64EncodedPublicKey 公開鍵
	 * @param enableDebugLogging デバッグメッセージを許可するか
	 * @param listener 初期化完了時に呼び出されるリスナー
	 * */
	protected void initializeIAB(String base64EncodedPublicKey, boolean enableDebugLogging, final KonamiIabInitializationFinishedListener listener) {
		// check for in-app billing availability
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// IAB Log 
		mHelper.enableDebugLogging(enableDebugLogging);

		Logger.d(TAG, "Starting setup.");
		// Setup is asynchronous. On every path the listener gets exactly one
		// onInitializationFinished call, carrying the flag's final value.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Logger.e(TAG, "Problem setting up in-app billing: " + result);
					mIsIabAvailable = false;
					listener.onInitializationFinished(mIsIabAvailable);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					mIsIabAvailable = false;
					listener.onInitializationFinished(mIsIabAvailable);
					return;
				}
				
				// IAB is fully set up. 
				mIsIabAvailable = true;
				listener.onInitializationFinished(mIsIabAvailable);
			}
		});
	}
		
	/** IAB初期化処理 
	 * 継承した先でonCreate時に呼び出しておく
	 * @param base64EncodedPublicKey 公開鍵
	 * @param enableDebugLogging デバッグメッセージを許可するか
	 * */
	protected void initializeIAB(String base64EncodedPublicKey, boolean enableDebugLogging) {
		// check for in-app billing availability
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// IAB Log 
		mHelper.enableDebugLogging(enableDebugLogging);

		Logger.d(TAG, "Starting setup.");
		// Same setup as the listener overload but with no notification, so callers must poll
		// canMakePayment to learn the outcome.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Logger.e(TAG, "Problem setting up in-app billing: " + result);
					mIsIabAvailable = false;
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					mIsIabAvailable = false;
					return;
				}
				
				// IAB is fully set up. 
				mIsIabAvailable = true;
			}
		});
	}
		
	/**
	 * GooglePlayServicesが有効かを確認
	 * @return 
	 * true = 有効, false = 無効
	 * */
	public boolean isGooglePlayServicesAvailable() {
		return mIsGooglePlayServicesAvailable;
	}

	/**
	 * 支払いを行えるかを返す
	 * @return 
	 * true = 可能, false = 不可能
	 */
	public boolean canMakePayment() {
		return mIsIabAvailable;
	}

	/**
	 * サブスクリプション決済が可能かどうかを取得する
	 * @return true の場合、サブスクリプション決済可能
	 */
	public boolean isSubscriptionsSupported() {
		// False before initialization or after onDestroy; otherwise it is the helper's own answer.
		return (mHelper == null) ? false : mHelper.subscriptionsSupported();
	}

	/**
	 * 商品を購入する
	 * @param sku 商品を識別するID (管理画面で登録したIDを設定)
	 * @param developerPayload 購入アイテムを後で識別するためのPayloadデータ
	 * **/
	public void buyItem(final String sku, final String developerPayload) {
		// UIスレッド上で処理を実行
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passes RC_IAB_REQUEST so that onActivityResult can route the purchase result to
				// the helper; the outcome then reaches native code through nativeOnBuyFinished.
				mHelper.launchPurchaseFlow(KonamiIabBaseNativeActivity.this, sku, RC_IAB_REQUEST,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
								nativeOnBuyFinished(result, info);
							}
						}, developerPayload);
			}
		});
	}

	/** 非同期に所持アイテムを取得する */
	public void getInventory() {
		// UIスレッド上で処理を実行
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						// Only the purchases from the inventory are passed on, together with the
						// result.
						nativeOnGetInventoryFinished(result, inv.getAllPurchases());
					}
				});
			}
		});
	}

	/** 非同期に商品の詳細情報を取得する */
	public void getItemDetails(final String[] skus) {	
		// UIスレッド上で処理を実行
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "getItemDetails[Array]");

				// The same skus array is reused in the callback, so details are collected in the
				// caller's request order.
				List<String> skulist = Arrays.asList(skus);
				mHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						List<SkuDetails> skudetails = new ArrayList<SkuDetails>();
						// On failure an empty list is sent. SKUs without details are dropped, so
						// three requested SKUs with one unknown give a list of two.
						if ( result.isSuccess() ) {
							for (String sku : skus) {
								SkuDetails d = inv.getSkuDetails(sku);
								if (d != null) {
									skudetails.add(d);
								}
							}		
						}
						nativeOnGetItemDetailsFinished(result, skudetails);
					}		
				});
			}
		});
	}

	/** 単数の商品情報を取得する */	
	public void getItemDetail(final String sku) {	
		// UIスレッド上で処理を実行
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Single-element form of getItemDetails that uses the same native callback, so
				// that callback receives a list with at most one entry.
				List<String> skus = new ArrayList<String>();
				skus.add(sku);
				mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						List<SkuDetails> details = new ArrayList<SkuDetails>();
						if ( result.isSuccess()) {
							SkuDetails d = inv.getSkuDetails(sku);
							if ( d != null) {
								details.add(d);
							}
						}
						nativeOnGetItemDetailsFinished(result, details);		
					}		
				});
			}
		});
	}

	public void consumeItem(final Purchase purchase) {
		// UIスレッド上で処理を実行
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						// The consume listener's arguments are reordered to match the native
						// signature, which takes the result first.
						nativeOnConsumeFinished(result, purchase);
					}
				});
			}
		});		
	}

	/**
	 * Implemented in native code. Each callback takes the helper's IabResult first and then the
	 * payload.
	 */
	public native void nativeOnBuyFinished(IabResult result, Purchase info);
	public native void nativeOnConsumeFinished(IabResult result, Purchase purchase);
	public native void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchases);
	public native void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> details);
}
