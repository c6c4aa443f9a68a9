package jp.obririx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;

/** Changes to the device and the app's static state that the tests make. */
public final class TestDevice {
	/** Sets a manifest meta-data entry of the installed app. */
	public static void setMetaData(Context context, String key, String value) {
		Bundle metaData = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
		metaData.putString(key, value);
	}

	/** Reads a private field of an object. */
	public static Object getField(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a static field, to start a test from the state in which a new process starts. */
	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
