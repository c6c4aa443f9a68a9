package jp.obririx;

import android.content.Intent;
import android.os.Bundle;

import jp.obririx.ExpansionDownloader.DownloaderManager;
import jp.obririx.android.common.Applilink;
import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;

/**
 * The game's activity: the engine runs in it, and its lifecycle reaches the hooks of the other
 * classes.
 */
public class MainActivity extends KonamiIabBaseNativeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Applilink.onCreate(this);
		// The key ships empty, so no purchase verifies until a real one is set.
		initializeIAB(AndroidUtil.getMetaData(this, "BillingPublicKey"), false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidUtil.OnResumeCallback();
		Applilink.onResume();
		DownloaderManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidUtil.OnPauseCallback();
		DownloaderManager.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PermissionRequest.onActivityResult(requestCode);
		DownloaderManager.onActivityResult(requestCode);
		Applilink.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionRequest.onRequestPermissionsResult(requestCode, grantResults);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidUtil.PesRebootCheck(this);
	}
}
