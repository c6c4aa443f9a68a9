/*
 * Steps PermissionRequestCheck through its states: an explanation dialog, then a system request
 * with code 10573, then the result. A denial leads to the app settings screen, and the result from
 * there starts the cycle over. Each check is followed by idling the main looper so that work it
 * posted, such as showing a dialog, runs before the asserts. The static ShowDialogStep is reset
 * and recorded dialogs are cleared before each test.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
	static final int CODE = 10573;
	/**
	 * One entry for each of the two permissions the request names.
	 */
	static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
	private MainActivity activity;

	@Before
	public void start() {
		// Reset before the activity is built, since the step is static and a previous test may
		// have left it advanced.
		TestDevice.setStatic(PermissionRequest.class, "ShowDialogStep", 0);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cleared so that getLatestAlertDialog only sees dialogs from this test.
		ShadowAlertDialog.reset();
	}

	private boolean check() {
		boolean result = PermissionRequest.PermissionRequestCheck(activity);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private void clickOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("To save its data, Obririx needs access to the storage. Please allow it on the next screen.",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void explanationThenRequestThenGranted() {
		assertFalse(check());
		clickOk();
		assertFalse(check());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(CODE, request.requestCode);
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(CODE, request.requestedPermissions, GRANTED);
		// After the grant, the first check still reports false; only the one after it reports
		// true.
		assertFalse(check());
		assertTrue(check());
	}

	@Test
	public void deniedForGoodOpensSettingsWhoseResultStartsOver() {
		assertFalse(check());
		clickOk();
		assertFalse(check());
		// With both permissions denied, the next check opens the settings screen for a result, and
		// later checks keep returning false until that result comes back.
		activity.onRequestPermissionsResult(CODE, new String[0], new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertFalse(check());
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertFalse(check());
		ShadowAlertDialog.reset();

		// The settings result resets the flow, so the following check shows the explanation dialog
		// again, which clickOk verifies.
		shadowOf(activity).receiveResult(settings, 0, null);
		assertFalse(check());
		clickOk();
	}

	@Test
	public void readAlreadyGrantedSkipsTheExplanation() {
		// With READ already granted, the first check shows no explanation and the second goes
		// straight to the permission request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		assertFalse(check());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(check());
		assertEquals(CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
	}
}
