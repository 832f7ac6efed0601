package net.galnoren.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's access to its default SharedPreferences.
 */
public class PrefUtils {

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getValue(context, key, defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		return getValue(context, key, defValue);
	}

	public static long getLong(Context context, String key, long defValue) {
		return getValue(context, key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		putValue(context, key, value);
	}

	public static void putLong(Context context, String key, long value) {
		putValue(context, key, value);
	}

	public static void putInt(Context context, String key, int value) {
		putValue(context, key, value);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		putValue(context, key, value);
	}

	/**
	 * Reads a value of the default's type; a number stored as int or long is read as either, and
	 * any stored value is read as text when the default is text.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValue(Context context, String key, T defValue) {
		final Object value = getPreferences(context).getAll().get(key);
		if (value == null) {
			return defValue;
		}
		if (defValue instanceof Long && value instanceof Number) {
			return (T) Long.valueOf(((Number) value).longValue());
		}
		if (defValue instanceof Integer && value instanceof Number) {
			return (T) Integer.valueOf(((Number) value).intValue());
		}
		if (defValue instanceof String) {
			return (T) value.toString();
		}
		if (defValue instanceof Boolean && value instanceof String) {
			return (T) Boolean.valueOf((String) value);
		}
		return (T) value;
	}

	public static void putValue(Context context, String key, Object value) {
		final SharedPreferences.Editor editor = getPreferences(context).edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.apply();
	}
}
