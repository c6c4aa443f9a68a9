package jp.obririx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows an alert with a title, a message and an OK button. It may be called from any thread; the
 * dialog is built on the UI thread. The context must be an Activity.
 */
public class AssertDialog {
	static public void show(final Context context, final String title, final String message) {
		((Activity)context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				alertBuilder.setTitle(title);
				alertBuilder.setMessage(message);
				alertBuilder.setPositiveButton("OK", null);
				alertBuilder.create().show();
			}
		});
	}
}
