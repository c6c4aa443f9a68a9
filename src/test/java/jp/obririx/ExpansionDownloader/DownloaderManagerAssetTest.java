/*
 * Drives DownloaderManager through its download-manager route under Robolectric. Each test resets
 * the manager's static fields as a new process would have them, starts MainActivity, sets the main
 * file's expected size (5) and hash in the manifest meta-data, calls DownloadCheck, and then acts
 * on the ShadowDownloadManager request it enqueued. request() finds that request through the
 * private mDownloadID. complete() plays the download manager's part and waits for the .md5 marker.
 * expectError waits for the error dialog and checks that the state was reset. After each test, the
 * run waits until no DownloaderManager nested-class code is running.
 */
package jp.obririx.ExpansionDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import jp.obririx.AndroidUtil;
import jp.obririx.Await;
import jp.obririx.MainActivity;
import jp.obririx.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The URL path: runs on the resource package with the test's ObbDownload.url asset. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderManagerAssetTest {
	/**
	 * Put in the meta-data as FileHashObb0; the tests expect it in the request's file name and as
	 * the whole content of the .md5 marker after completion.
	 */
	static final String HASH = "0123456789abcdef0123456789abcdef";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private File obb;

	@Before
	public void start() {
		// Static fields outlive a test, so they are reset before the activity is built; otherwise
		// an id or a ready flag from an earlier test would change what DownloadCheck does.
		DownloaderManagerTest.newProcess();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Set after setup() but before any DownloadCheck call; size 5 matches the five bytes
		// complete() writes.
		TestDevice.setMetaData(activity, "FileSizeObb0", "5");
		TestDevice.setMetaData(activity, "FileHashObb0", HASH);
		// The download request must name this path as its destination, and complete() fills this
		// file.
		obb = new File(AndroidUtil.getMainExpansionFilePath(activity));
	}

	/** The progress thread ends once its download has come or failed. */
	@After
	public void progressThreadHasEnded() {
		// Looks for a frame whose class name starts with DownloaderManager's name plus '$', which
		// means a nested or anonymous class, in every live thread's stack. Await.until polls until
		// no such thread remains, so a leftover thread can't touch the next test's fresh static
		// state.
		Await.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
				.anyMatch(frame -> frame.getClassName().startsWith(DownloaderManager.class.getName() + "$"))));
	}

	private ShadowDownloadManager.ShadowRequest request() {
		// DownloadCheck stores the enqueued id here; expectError shows that 0 means no download.
		long id = (Long) TestDevice.getStatic(DownloaderManager.class, "mDownloadID");
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// Setting size, bytes and status on this shadow request is how the tests feed progress to
		// the manager's background checking.
		return shadowOf(shadowOf(manager).getRequest(id));
	}

	/** What the download manager does when the whole file has come. */
	private void complete(ShadowDownloadManager.ShadowRequest request) throws Exception {
		// The shadow download manager writes no file, so the five bytes that FileSizeObb0 expects
		// are written here.
		try (FileOutputStream out = new FileOutputStream(obb)) {
			out.write(new byte[5]);
		}
		request.setTotalSize(5);
		request.setBytesSoFar(5);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Waiting for the marker keeps callers from asserting before the manager has handled the
		// successful status.
		Await.until(() -> new File(obb.getPath() + ".md5").exists());
	}

	@Test
	public void downloadFromTheUrlIsMarkedAndReady() throws Exception {
		// No file exists yet, so the check reports not ready and enqueues a download.
		assertFalse(DownloaderManager.DownloadCheck(activity));
		ShadowDownloadManager.ShadowRequest request = request();
		// The request URL ends in Main_ followed by the configured hash and .obb, and the
		// destination is a file URI of the main expansion path.
		assertEquals("http://127.0.0.1:18080/obb/Main_" + HASH + ".obb", request.getUri().toString());
		assertEquals("file://" + obb.getPath(), request.getDestination().toString());

		complete(request);
		assertEquals(HASH, new String(Files.readAllBytes(new File(obb.getPath() + ".md5").toPath())));
		// The result of this call is not checked; only the call after it must report ready.
		DownloaderManager.DownloadCheck(activity);
		assertTrue(DownloaderManager.DownloadCheck(activity));
	}

	@Test
	public void fileWithAnEmptyHashFileIsDownloadedAgain() throws Exception {
		try (FileOutputStream out = new FileOutputStream(obb)) {
			out.write(new byte[5]);
		}
		// A right-size file with an empty marker still counts as not ready and is enqueued again,
		// which complete() then satisfies.
		new File(obb.getPath() + ".md5").createNewFile();
		assertFalse(DownloaderManager.DownloadCheck(activity));
		complete(request());
	}

	@Test
	public void pauseRemovesTheDownloadAndResumeEnqueuesItAgain() throws Exception {
		DownloaderManager.DownloadCheck(activity);
		long first = (Long) TestDevice.getStatic(DownloaderManager.class, "mDownloadID");
		// Pausing removes the request from the shadow (count 0), and resuming enqueues a new one
		// under a different id.
		controller.pause();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(manager).getRequestCount());
		controller.resume();
		assertEquals(1, shadowOf(manager).getRequestCount());
		assertNotEquals(first, (long) (Long) TestDevice.getStatic(DownloaderManager.class, "mDownloadID"));
		complete(request());
	}

	private void expectError(String message) {
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Download Error!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().startsWith(message));
		// An error leaves no download id behind, so the next DownloadCheck enqueues afresh and
		// reports not ready.
		assertEquals(0L, TestDevice.getStatic(DownloaderManager.class, "mDownloadID"));
		assertFalse(DownloaderManager.DownloadCheck(activity));
	}

	@Test
	public void wrongSizeIsAnError() {
		DownloaderManager.DownloadCheck(activity);
		// Reported size 7 differs from the configured 5; the message carries the reported size.
		request().setTotalSize(7);
		expectError("File Size Illegal : 7");
	}

	@Test
	public void failedStatusIsAnError() {
		DownloaderManager.DownloadCheck(activity);
		request().setStatus(DownloadManager.STATUS_FAILED);
		expectError("Status Failed");
	}

	@Test
	public void noBytesInTimeIsAnError() {
		DownloaderManager.DownloadCheck(activity);
		// No bytes are ever reported, so the manager's wait for data runs out and it shows the
		// timeout message.
		expectError("Connection Timeout");
	}
}
