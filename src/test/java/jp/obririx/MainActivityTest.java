/*
 * Shows that MainActivity's lifecycle reaches the engine's "resume" and "pause" hooks, and that
 * its permission result is passed on to PermissionRequest.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.Settings;

import jp.obririx.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void lifecycleReachesTheHooks() {
		Engine.heard.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Engine.heard("resume"));
		controller.pause();
		assertTrue(Engine.heard("pause"));

		// a denied storage permission reaches PermissionRequest, whose next check opens the settings
		MainActivity activity = controller.get();
		// 10573 is the request code that PermissionRequestTest finds on the permission request; a
		// denial under it makes the next check open the app's settings screen.
		activity.onRequestPermissionsResult(10573, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		PermissionRequest.PermissionRequestCheck(activity);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
