/*
 * Stores and reads plain string, int and boolean values in the application's default
 * SharedPreferences. The preferences are fetched afresh from AlContext.appContext() on every call.
 * Getters and setters are static, while clear, contains and remove need an instance. When no
 * preferences object is returned, each method does nothing or falls back to the default, and
 * writes go through apply, so they reach disk asynchronously.
 */
package cn.m4399.operate.support.persist;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

public class PublicSetting {
	private static SharedPreferences defaultPreferences() {
		return PreferenceManager
				.getDefaultSharedPreferences(AlContext.appContext());
	}

	public static String get(String key, String defaultVal) {
		// An empty stored string counts as missing, so a saved "" read with default "guest" yields
		// "guest".
		String value = defaultVal;
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			value = preference.getString(key, defaultVal);
			if (TextUtils.isEmpty(value)) {
				value = defaultVal;
			}
		}

		return value;
	}

	public static void set(String key, String val) {
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			preference.edit().putString(key, val).apply();
		}
	}

	/**
	 * Wipes every entry in the default preferences file, not only the keys written through this
	 * class.
	 */
	public void clear() {
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			preference.edit().clear().apply();
		}
	}

	public boolean contains(String key) {
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			return preference.contains(key);
		}
		return false;
	}

	public void remove(String key) {
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			preference.edit().remove(key).apply();
		}
	}

	public static void set(String key, int val) {
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			preference.edit().putInt(key, val).apply();
		}
	}

	/**
	 * Unlike the string getter there is no empty check here, so a stored 0 is returned as 0.
	 */
	public static int get(String key, int defaultVal) {
		int value = defaultVal;
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			value = preference.getInt(key, defaultVal);
		}
		return value;
	}

	public static void set(String key, boolean val) {
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			preference.edit().putBoolean(key, val).apply();
		}
	}

	public static boolean get(String key, boolean defaultVal) {
		boolean value = defaultVal;
		SharedPreferences preference = defaultPreferences();
		if (preference != null) {
			value = preference.getBoolean(key, defaultVal);
		}
		return value;
	}

}
