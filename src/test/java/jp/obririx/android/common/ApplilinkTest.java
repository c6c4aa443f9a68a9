/*
 * Exercises the Applilink singleton on a MainActivity: updating information, opening the app list
 * dialog, and showing, hiding and closing the ad popup. Its calls do their UI work on the main
 * looper, so idle() runs that work before each assert.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.obririx.MainActivity;
import jp.obririx.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplilinkTest {
	private MainActivity activity;
	private Applilink applilink;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		applilink = Applilink.getInstance();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void informationIsCheckingUntilAllThreeAnswers() {
		assertFalse(applilink.canDisplayAppList());
		applilink.startUpdateInformation(activity);
		// Checking stays true until the main looper runs. Afterwards the app list and ad area can
		// both be shown and the unread count is 0.
		assertTrue(applilink.isCheckingInformation());
		idle();
		assertFalse(applilink.isCheckingInformation());
		assertTrue(applilink.canDisplayAppList());
		assertTrue(applilink.canDisplayAdArea());
		assertEquals(0, applilink.getUnreadCount());
	}

	@Test
	public void appListOpensOnlyOnceItCanBeShown() {
		Engine.heard.clear();
		applilink.openAppList(activity, "title");
		idle();
		// Before any information has arrived, openAppList only logs a warning under tag
		// PesApplication, which is the last line Engine heard.
		assertTrue(Engine.heard.get(Engine.heard.size() - 1).startsWith("w/PesApplication: Applilink / openAppList"));

		applilink.startUpdateInformation(activity);
		idle();
		applilink.openAppList(activity, "title");
		idle();
		// Once the information has been updated, the same call shows a dialog titled "Apps".
		assertEquals("Apps", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void adAreaIsShownAtTheRectHiddenShownAndClosed() {
		// x 10 and y 20 become the popup's window position, 300 by 100 its size, and the content
		// is a LinearLayout whose first TextView reads "AD".
		applilink.openAdArea(activity, 10, 20, 300, 100);
		idle();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(300, popup.getWidth());
		assertEquals(100, popup.getHeight());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
		assertEquals(10, params.x);
		assertEquals(20, params.y);
		LinearLayout layout = (LinearLayout) popup.getContentView();
		assertEquals("AD", ((TextView) layout.getChildAt(0)).getText().toString());

		// Hiding makes the layout INVISIBLE and showing makes it VISIBLE again without dismissing
		// the popup; only closeAdArea dismisses it.
		applilink.setAdAreaVisible(activity, false);
		idle();
		assertEquals(View.INVISIBLE, layout.getVisibility());
		applilink.setAdAreaVisible(activity, true);
		idle();
		assertEquals(View.VISIBLE, layout.getVisibility());

		applilink.closeAdArea(activity);
		idle();
		assertFalse(popup.isShowing());
	}
}
