/*
 * Routes logging through the native PrintNative with a one-letter level (v, d, i, w, e); only the
 * Throwable overload of e bypasses it and uses android.util.Log, which also prints the stack
 * trace.
 */
package jp.obririx;

import android.util.Log;

public class Logger {
	public static void v(String Tag, String Message) {
		PrintNative("v", Tag, Message);
	}

	public static void d(String Tag, String Message) {
		PrintNative("d", Tag, Message);
	}

	public static void i(String Tag, String Message) {
		PrintNative("i", Tag, Message);
	}

	public static void w(String Tag, String Message) {
		PrintNative("w", Tag, Message);
	}

	public static void e(String Tag, String Message) {
		PrintNative("e", Tag, Message);
	}

	public static void e(String Tag, String Message, Throwable tr) {
		Log.e(Tag, Message, tr);
	}

	public static native void PrintNative(String LogLevel, String Tag, String Message);
}
