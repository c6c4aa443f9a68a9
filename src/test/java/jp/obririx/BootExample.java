package jp.obririx;

import jp.obririx.ExpansionDownloader.DownloaderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The engine's part at boot, under Robolectric: starts MainActivity, polls and reads what the
 * engine does, then pauses, resumes and finishes. It prints each call and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BootExample {
	@Test
	public void boot() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		System.out.println("PermissionRequestCheck = " + PermissionRequest.PermissionRequestCheck(activity));
		System.out.println("DownloadCheck = " + DownloaderManager.DownloadCheck(activity));
		System.out.println("getMetaData(VersionObb0) = " + AndroidUtil.getMetaData(activity, "VersionObb0"));
		System.out.println("getAppVersionCode = " + AndroidUtil.getAppVersionCode(activity));
		System.out.println("getOSVersion = " + AndroidUtil.getOSVersion());
		System.out.println("getDisplayDPI = " + AndroidUtil.getDisplayDPI(activity));
		Logger.i("BootExample", "booted");
		System.out.println("pause");
		controller.pause();
		System.out.println("resume");
		controller.resume();
		System.out.println("finish");
		controller.pause().stop().destroy();
	}
}
