/*
 * Checks AndroidUtil's helpers against a MainActivity that Robolectric builds anew before each
 * test. The tests run without the asset that AndroidUtilAssetTest supplies, so the asset reads as
 * absent here. Some effects are checked only after idling the main looper, and the reboot test
 * depends on the activity's destroy step.
 */
package jp.obririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// Each test starts with AndroidUtil's static RebootFlag false. setup() then creates,
		// starts and resumes the activity.
		TestDevice.setStatic(AndroidUtil.class, "RebootFlag", false);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void appSettings() {
		assertEquals("1", AndroidUtil.getMetaData(activity, "VersionObb0"));
		// A missing key comes back as the four-letter string "null", not a Java null.
		assertEquals("null", AndroidUtil.getMetaData(activity, "NoSuchKey"));
		assertEquals(1, AndroidUtil.getAppVersionCode(activity));
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("jp.obririx").versionCode = 123456789;
		assertEquals(234567, AndroidUtil.getAppVersionCode(activity));
		assertEquals(35, AndroidUtil.getOSVersion());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void foldersAndDisplay() {
		assertEquals(activity.getFilesDir().getPath(), AndroidUtil.getApplicationDirectory(activity));
		assertEquals(activity.getCacheDir().getPath(), AndroidUtil.getCacheDirectory(activity));
		assertEquals(activity.getExternalFilesDir(null).getPath(), AndroidUtil.getExternalFilesDirectory(activity));
		String external = Environment.getExternalStorageDirectory().getPath();
		assertEquals(external, AndroidUtil.getExternalStorageDirectory(activity));
		assertEquals(external + "/jp.obririx", AndroidUtil.getDebugDirectory(activity));
		// The xhdpi qualifier gives a density of 320 dpi, which getDisplayDPI must report.
		assertEquals(320f, AndroidUtil.getDisplayDPI(activity), 0.01f);
	}

	@Test
	public void expansionFilePaths() {
		String obb = activity.getObbDir().getPath();
		// The names follow the main.<version>.<package>.obb and patch.<version>.<package>.obb
		// pattern, with version 1 here.
		assertEquals(obb + "/main.1.jp.obririx.obb", AndroidUtil.getMainExpansionFilePath(activity));
		assertEquals(obb + "/patch.1.jp.obririx.obb", AndroidUtil.getPatchExpansionFilePath(activity));
	}

	@Test
	public void absentAsset() {
		assertFalse(AndroidUtil.isExistAssetFile(activity, "ObbDownload.url"));
		assertEquals(0, AndroidUtil.AssetFileSize(activity, "ObbDownload.url"));
		// With the asset absent, the size is 0 and the read gives a one-element array holding
		// zero, not an empty array.
		assertArrayEquals(new byte[] {0}, AndroidUtil.AssetFileRead(activity, "ObbDownload.url"));
	}

	@Test
	public void keepScreenOnAndClipboard() {
		AndroidUtil.KeepScreenON(activity);
		// The flag is checked only after idling the main looper, so any work KeepScreenON posts to
		// the UI thread has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AndroidUtil.KeepScreenOFF(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		assertTrue(AndroidUtil.SetTextOnClipboard(activity, "copied text"));
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void stopAndExit() {
		AndroidUtil.PesStop(activity);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		AndroidUtil.PesExit(activity);
		// ShadowProcess records the kill instead of ending the test JVM, which is what lets the
		// test assert it.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void rebootRelaunchesTheSameActivityThenEndsTheProcess() {
		// A plain destroy with no reboot requested starts nothing and leaves the process alive.
		controller.pause().stop().destroy();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		AndroidUtil.PesReboot(second.get());
		// PesReboot finishes the activity at once. The relaunch of MainActivity and the kill are
		// seen only after destroy, when MainActivity.onDestroy runs PesRebootCheck.
		assertTrue(second.get().isFinishing());
		second.pause().stop().destroy();
		Intent relaunch = shadowOf(second.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
