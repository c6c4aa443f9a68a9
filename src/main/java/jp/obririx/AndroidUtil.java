/*
 * Static helpers called with an Activity or Context: they read manifest metadata and version
 * codes, build storage and expansion-file paths, read bundled assets, and act on the Activity's
 * window, task, process and clipboard. Methods that cast the Context need an Activity instance.
 * Restarting takes two calls sharing RebootFlag: PesReboot finishes the Activity, and a later
 * PesRebootCheck relaunches it and ends the process.
 */
package jp.obririx;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class AndroidUtil {

	/**
	 * Set only by PesReboot and read by PesRebootCheck; it is never cleared, because the check
	 * kills the process once it acts on the flag.
	 */
	static private boolean RebootFlag = false;

	static public String getMetaData(Context context, String key) {
		PackageManager packageManager;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}

		// String concatenation turns any value into text, so a key with no entry yields the text
		// "null" rather than an empty string.
		return ""+applicationInfo.metaData.get(key);
	}

	static public String getApplicationDirectory(Context context) {
		return context.getFilesDir().getPath();
	}

	static public String getCacheDirectory(Context context) {
		return context.getCacheDir().getPath();
	}

	static public String getExternalFilesDirectory(Context context) {
		return context.getExternalFilesDir(null).getPath();
	}

	static public String getExternalStorageDirectory(Context context) {
		return Environment.getExternalStorageDirectory().getPath();
	}

	static public String getDebugDirectory(Context context) {
		return Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
	}

	static public float getDisplayDPI(Context context) {
		WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		winMan.getDefaultDisplay().getMetrics(metrics);
		// Averages horizontal and vertical density, e.g. xdpi 400 and ydpi 420 give 410.
		return (metrics.xdpi+metrics.ydpi)/2.0f;
	}

	static public int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	static public int getAppVersionCode(Context context) {
		int code = 0;
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			code = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return code;
		}
		// Drops the last two digits and keeps the next six, e.g. versionCode 123456789 becomes
		// 1234567 and then 234567; a failed lookup returns 0 before this step.
		code = (code/100)%1000000;
		return code;
	}

	static public String getMainExpansionFilePath(Context context) {
		// Builds <obb dir>/main.<VersionObb0 metadata>.<package>.obb, e.g. metadata 3 gives
		// .../main.3.<package>.obb; the patch path differs only in the "patch." prefix and the
		// VersionObb1 key.
		return context.getObbDir()
			+ "/main."
			+ getMetaData(context, "VersionObb0")
			+ "." + context.getPackageName()
			+ ".obb";
	}

	static public String getPatchExpansionFilePath(Context context) {
		return context.getObbDir()
			+ "/patch."
			+ getMetaData(context, "VersionObb1")
			+ "." + context.getPackageName()
			+ ".obb";
	}

	static public boolean isExistAssetFile(Context context, String fileName) {
		boolean ret = false;
		try {
			AssetManager assetManager = context.getResources().getAssets();
			// Existence is judged by whether the asset opens; the stream is closed at once, and
			// any IOException means absent.
			InputStream inputStream = assetManager.open(fileName);
			inputStream.close();
			ret = true;
		} catch(IOException e) {
			ret = false;
		}
		return ret;
	}

	static public int AssetFileSize(Context context, String fileName) {
		int ret = 0;
		try {
			AssetManager assetManager = context.getResources().getAssets();
			InputStream inputStream = assetManager.open(fileName);
			// Size comes from available() on the freshly opened stream; 0 is returned both for an
			// empty asset and when opening fails.
			ret = inputStream.available();
			inputStream.close();
		} catch(IOException e) {
			ret = 0;
		}
		return ret;
	}

	static public byte[] AssetFileRead(Context context, String fileName) {
		byte[] ret;
		try {
			AssetManager assetManager = context.getResources().getAssets();
			InputStream inputStream = assetManager.open(fileName);
			// The buffer is sized from available() and filled by a single read call; on
			// IOException a one-byte array holding 0 is returned instead of null.
			ret = new byte[inputStream.available()];
			inputStream.read(ret);
			inputStream.close();
		} catch(IOException e) {
			ret = new byte[]{0};
		}
		return ret;
	}

	static public native void OnPauseCallback();
	static public native void OnResumeCallback();

	static public void KeepScreenON(final Context context) {
		((Activity)context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	static public void KeepScreenOFF(final Context context) {
		((Activity)context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	static public void PesStop(Context context) {
		((Activity)context).moveTaskToBack(true);
	}

	static public void PesExit(Context context) {
		// Ends the process at once, so no lifecycle callbacks run after this.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	static public void PesReboot(Context context) {
		RebootFlag = true;
		((Activity)context).finish();
	}

	static public void PesRebootCheck(Context context) {
		if (RebootFlag) {
			Intent intent = new Intent();
			intent.setClass(context, ((Activity)context).getClass());
			((Activity)context).startActivity(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	static public boolean SetTextOnClipboard(final Context context, final String text) {
		((Activity)context).runOnUiThread( new Runnable() {
			@Override
			public void run() {
				try {
					ClipData.Item item = new ClipData.Item(text);
					String[] mime = {ClipDescription.MIMETYPE_TEXT_PLAIN};
					ClipDescription description = new ClipDescription("text_data", mime);
					ClipData cd = new ClipData(description, item);
					ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(cd);
				} catch (Exception e) {
					Logger.e("PesApplication", "", e);
				}
			}
		});
		return true;
	}
}
