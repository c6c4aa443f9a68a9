/*
 * Starts the expansion-file download when created by passing itself to DownloaderService as both
 * context and client. It then logs every state the service reports back.
 */
package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloaderService;

import jp.obririx.Logger;

public class DownloaderActivity extends Activity implements DownloaderService.Client {

	/**
	 * Google Play から不足している拡張ファイルを取得する画面
	 * 失敗した時は理由を表示し、閉じると RESULT_CANCELED で終了する
	 */

	private static String LOG_TAG = "DownloaderActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ダウンロードサービスに要求を渡す
		DownloaderService.startDownload(this, this);
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Logger.d(LOG_TAG, "Download state: " + newState);
		if ( newState == DownloaderService.STATE_FAILED_UNLICENSED ) {
			// Only STATE_FAILED_UNLICENSED builds a dialog. The dismiss listener runs however the
			// dialog closes, by OK or by back, so the activity ends cancelled after either.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Download Error!");
			alertBuilder.setMessage("Google Play did not license this app, so its expansion files cannot be downloaded.");
			alertBuilder.setPositiveButton("OK", null);
			AlertDialog alertDialog = alertBuilder.create();
			// 閉じたら DownloaderManager に戻す
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			alertDialog.show();
		}
	}
}
