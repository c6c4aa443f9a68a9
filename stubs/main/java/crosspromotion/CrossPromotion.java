/*
 * Stand-in for the cross-promotion (ad) service behind Applilink, which cannot be had here. It
 * answers from its own state, later than the calls (posted to the UI thread), as a service would:
 * an app list that can be shown (a dialog with its title and nothing listed), no unread notices,
 * and an ad that is a placeholder (one solid box with the word "AD").
 */
package crosspromotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class CrossPromotion {
	public interface Answer<T> {
		void onAnswer(T value);
	}

	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	private static String s_appId;
	private static int s_userId;

	public static void start(Context context, String appId) {
		s_appId = appId;
	}

	public static void onResume() {
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void setUserId(int userId) {
		s_userId = userId;
	}

	public static void requestAppListStatus(Answer<Boolean> answer) {
		post(answer, s_appId != null);
	}

	public static void requestUnreadCount(Answer<Integer> answer) {
		post(answer, 0);
	}

	public static void requestAdStatus(Answer<Boolean> answer) {
		post(answer, s_appId != null);
	}

	/** Shows the app list for the location; false when there is none to show. */
	public static boolean openAppList(Activity activity, String adLocation) {
		if (s_appId == null) return false;
		new AlertDialog.Builder(activity).setTitle("Apps").setPositiveButton("OK", null).show();
		return true;
	}

	/** The ad to put in the ad area. */
	public static View createAdView(Activity activity) {
		TextView ad = new TextView(activity);
		ad.setText("AD");
		ad.setGravity(Gravity.CENTER);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(0x20, 0x60, 0xC0));
		return ad;
	}

	private static <T> void post(final Answer<T> answer, final T value) {
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				answer.onAnswer(value);
			}
		});
	}
}
