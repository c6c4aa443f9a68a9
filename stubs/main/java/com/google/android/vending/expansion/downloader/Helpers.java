/*
 * Stand-in for the expansion downloader library's Helpers (the library is not served): the two
 * calls that DownloaderManager makes, written from those calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
	/** "main.<version>.<package>.obb" or "patch.<version>.<package>.obb". */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, String versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** True when the file is in the app's OBB folder with the given size. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(c.getObbDir(), fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}
}
