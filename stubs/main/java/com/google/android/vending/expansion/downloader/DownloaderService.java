/*
 * Stand-in for Google Play's expansion download service. The service serves only an app that its
 * licence server has licensed, and that server cannot be had here: this stand-in always refuses,
 * telling the client STATE_FAILED_UNLICENSED some time after the request, as the service would.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DownloaderService {
	public static final int STATE_FAILED_UNLICENSED = 15;

	/** Told of each state the download reaches. */
	public interface Client {
		void onDownloadStateChanged(int newState);
	}

	/** Asks for the missing expansion files of the calling app. */
	public static void startDownload(Context context, final Client client) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				client.onDownloadStateChanged(STATE_FAILED_UNLICENSED);
			}
		});
	}
}
