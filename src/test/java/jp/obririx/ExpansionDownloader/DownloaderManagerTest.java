/*
 * Covers DownloaderManager when no download URL asset exists: the expansion files are either
 * already in the OBB directory at the sizes in the meta-data (main 5, patch 3) or the app starts
 * DownloaderActivity for a result. newProcess resets the manager's static fields and is shared
 * with the asset-path test. The refusal test walks the full round trip: the start request, the
 * activity's cancel, the result coming back, and a fresh start.
 */
package jp.obririx.ExpansionDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import jp.obririx.Await;
import jp.obririx.MainActivity;
import jp.obririx.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Google Play path: the shipped app has no ObbDownload.url asset. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderManagerTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** DownloaderManager's state as a new process has it. */
	static void newProcess() {
		// The fields are set by reflection through TestDevice, so renaming one of them in
		// DownloaderManager makes this throw an AssertionError.
		TestDevice.setStatic(DownloaderManager.class, "mObb0IsReady", false);
		TestDevice.setStatic(DownloaderManager.class, "mObb1IsReady", false);
		TestDevice.setStatic(DownloaderManager.class, "mObbDownloadStep", 0);
		TestDevice.setStatic(DownloaderManager.class, "mDownloadID", 0L);
		TestDevice.setStatic(DownloaderManager.class, "mProgress", null);
		TestDevice.setStatic(DownloaderManager.class, "mDownloadRequest", null);
	}

	@Before
	public void start() {
		newProcess();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		TestDevice.setMetaData(activity, "FileSizeObb0", "5");
		TestDevice.setMetaData(activity, "FileSizeObb1", "3");
	}

	private void writeObb(String name, int size) throws Exception {
		// Files are named main or patch plus ".1.jp.obririx.obb" inside getObbDir(); mkdirs is
		// needed because that directory may not exist yet.
		File obb = new File(activity.getObbDir(), name + ".1.jp.obririx.obb");
		obb.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(obb)) {
			out.write(new byte[size]);
		}
	}

	@Test
	public void presentFilesAreReady() throws Exception {
		// Sizes 5 and 3 match the meta-data; the first check's result is not asserted, the second
		// must be true, and it stays true across a pause and resume.
		writeObb("main", 5);
		writeObb("patch", 3);
		DownloaderManager.DownloadCheck(activity);
		assertTrue(DownloaderManager.DownloadCheck(activity));
		controller.pause().resume();
		assertTrue(DownloaderManager.DownloadCheck(activity));
	}

	@Test
	public void missingFileGoesToGooglePlayWhichRefuses() throws Exception {
		// Four bytes instead of five means the main file is missing, so the check starts
		// DownloaderActivity for a result.
		writeObb("main", 4);
		assertFalse(DownloaderManager.DownloadCheck(activity));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DownloaderActivity.class.getName(), request.intent.getComponent().getClassName());
		// While waiting for that result, a repeated check starts nothing further.
		assertFalse(DownloaderManager.DownloadCheck(activity));
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		controller.pause().resume();

		// Built from the very intent the manager sent; it shows a dialog whose positive button
		// finishes it with RESULT_CANCELED.
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, request.intent).setup().get();
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.until(downloader::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(downloader).getResultCode());

		controller.pause();
		// The result arrives between pause and resume, as it does on a device. Afterwards the
		// check reports not ready again and restarts DownloaderActivity.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		assertFalse(DownloaderManager.DownloadCheck(activity));
		assertEquals(DownloaderActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
