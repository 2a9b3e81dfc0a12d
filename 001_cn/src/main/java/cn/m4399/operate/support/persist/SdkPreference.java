/*
 * Wraps a private SharedPreferences file so that every key, and each string value, passes through
 * the Crypt DES helpers before storage and after reading. Static helpers build a fresh instance on
 * the default file named from sdkProgramName plus "_pref", do one read or one write, and apply it
 * at once. Instance put, remove and clear calls share one cached editor and stay pending until
 * apply() is called on that same instance. Lookups only hit when encrypt returns the same text for
 * the same key each time.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.security.Crypt;

import java.util.Set;

public class SdkPreference {
	private SharedPreferences prefs;
	/**
	 * Created lazily by obtainEditor and then kept, so chained puts accumulate in one edit batch.
	 */
	private SharedPreferences.Editor editor;

	private SdkPreference() {}

	public static SdkPreference instance() {
		SdkPreference pref = new SdkPreference();
		// For example, a program name of "game" selects the file "game_pref".
		String name = AlContext.options().sdkProgramName + "_pref";
		pref.prefs = AlContext.appContext().getSharedPreferences(name,
				Context.MODE_PRIVATE);
		return pref;
	}

	/**
	 * Preference persisted in specified file.
	 * 
	 * @param name
	 *            The file's name.
	 * @return A instance whose backup file is the parameter.
	 */
	public static SdkPreference instance(@NonNull String name) {
		SdkPreference pref = new SdkPreference();
		pref.prefs = AlContext.appContext().getSharedPreferences(name,
				Context.MODE_PRIVATE);
		return pref;
	}

	private SharedPreferences.Editor obtainEditor() {
		if (editor == null) {
			editor = prefs.edit();
		}
		return editor;
	}

	/**
	 * Package-visible so that SdkProperties encrypts its keys and values the same way.
	 */
	static String encrypt(String str) {
		return Crypt.desEncrypt(str);
	}

	static String decrypt(String str) {
		return Crypt.desDecrypt(str);
	}

	public boolean contains(String key) {
		return prefs.contains(encrypt(key));
	}

	public static String get(String key, String defaultVal) {
		return instance().getString(key, defaultVal);
	}

	public static void set(String key, String val) {
		instance().putString(key, val).apply();
	}

	public static int get(String key, int defaultVal) {
		return instance().getInt(key, defaultVal);
	}

	public static void set(String key, int val) {
		instance().putInt(key, val).apply();
	}

	public static boolean get(String key, boolean defaultVal) {
		return instance().getBoolean(key, defaultVal);
	}

	public static void set(String key, boolean val) {
		instance().putBoolean(key, val).apply();
	}

	public static float get(String key, float defaultVal) {
		return instance().getFloat(key, defaultVal);
	}

	public static void set(String key, float val) {
		instance().putFloat(key, val).apply();
	}

	/**
	 * There is no static long getter; read the value back with instance().getLong.
	 */
	public static void set(String key, long val) {
		instance().putLong(key, val).apply();
	}

	@Nullable
	public String getString(String key, @Nullable String defaultValue) {
		// The contains check means decrypt only runs on a value that was actually stored, never on
		// the plain default.
		if (prefs.contains(encrypt(key))) {
			return decrypt(prefs.getString(encrypt(key), defaultValue));
		}
		return defaultValue;
	}

	@Nullable
	public Set<String> getStringSet(String key, @Nullable Set<String> defaultValue) {
		// Only the key is encrypted; the set members are stored and returned as given.
		return prefs.getStringSet(encrypt(key), defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(encrypt(key), defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return prefs.getLong(encrypt(key), defaultValue);
	}

	public float getFloat(String key, float defaultValue) {
		return prefs.getFloat(encrypt(key), defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(encrypt(key), defaultValue);
	}

	public SdkPreference putString(String key, @Nullable String value) {
		// A null value is skipped rather than removing the entry, so any old value stays.
		if (value != null) {
			obtainEditor().putString(encrypt(key), encrypt(value));
		}
		return this;
	}

	public SdkPreference putStringSet(String key, @Nullable Set<String> values) {
		if (values != null) {
			obtainEditor().putStringSet(encrypt(key), values);
		}
		return this;
	}

	public SdkPreference putFloat(String key, float value) {
		obtainEditor().putFloat(encrypt(key), value);
		return this;
	}

	public SdkPreference putInt(String key, int value) {
		obtainEditor().putInt(encrypt(key), value);
		return this;
	}

	public SdkPreference putLong(String key, long value) {
		obtainEditor().putLong(encrypt(key), value);
		return this;
	}

	public SdkPreference putBoolean(String key, boolean value) {
		obtainEditor().putBoolean(encrypt(key), value);
		return this;
	}

	public void apply() {
		obtainEditor().apply();
	}

	public SdkPreference remove(String key) {
		obtainEditor().remove(encrypt(key));
		return this;
	}

	/**
	 * Equivalent to remove on a fresh instance followed by apply, so the deletion is queued at
	 * once.
	 */
	public static void rm(String key) {
		instance().remove(key).apply();
	}

	public SdkPreference clear() {
		obtainEditor().clear();
		return this;
	}
}
