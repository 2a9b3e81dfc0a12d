/*
 * Keeps key/value settings in a .properties file under the SDK's main directory, encrypting keys
 * and values with SdkPreference's helpers. fromUnit loads the file into memory, the typed get
 * methods decode and parse entries, put changes only the in-memory copy, and apply writes the
 * whole set back. If the file could not be created, the instance stays unavailable: every get
 * returns its default, and put and apply do nothing.
 */
package cn.m4399.operate.support.persist;

import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class SdkProperties {
	private static final String PROPERTIES_SUFFIX = ".properties";

	private Properties properties;
	private String path;

	private SdkProperties() {}

	public static SdkProperties fromUnit(String unit) {
		SdkProperties entries = new SdkProperties();

		// "user" becomes "user.properties", while "user.properties" is kept as is.
		String filename = unit.endsWith(PROPERTIES_SUFFIX) ? unit : unit
				+ PROPERTIES_SUFFIX;
		File file = new File(AlContext.options().mainDir(), filename);
		if (SdkFileIO.touchIfNeed(file)) {
			entries.properties = load(file);
			entries.path = file.getAbsolutePath();
		}

		return entries;
	}

	/**
	 * Also false once the file has been deleted after loading, so reads then fall back to their
	 * defaults.
	 */
	private boolean isAvailable() {
		return properties != null && !TextUtils.isEmpty(path)
				&& new File(path).exists();
	}

	/**
	 * Read errors are printed and swallowed, so a missing or unreadable file gives an empty or
	 * partly filled set.
	 */
	public static Properties load(File file) {
		Properties props = new Properties();

		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			props.load(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return props;
	}

	public static void store(File file, Properties properties) {
		FileOutputStream os = null;
		try {
			// Writes only to an existing file; apply touches the file first so this holds on its
			// path.
			if (file.exists()) {
				os = new FileOutputStream(file);
				properties.store(os, "");
				os.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void apply() {
		if (isAvailable()) {
			final File file = new File(path);
			if (SdkFileIO.touchIfNeed(file)) {
				store(file, properties);
			}
		}
	}

	public Boolean get(String key, Boolean defVal) {
		if (isAvailable() && properties.containsKey(SdkPreference.encrypt(key))) {
			String store = SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
			// Any text other than "true", in any case, parses to false rather than to the default.
			return Boolean.parseBoolean(store);
		}

		return defVal;
	}

	public Float get(String key, Float defVal) {
		if (isAvailable() && properties.containsKey(SdkPreference.encrypt(key))) {
			String store = SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
			try {
				// A value that fails to parse, such as "abc", yields the default instead of
				// throwing.
				return Float.parseFloat(store);
			} catch (NumberFormatException ignore) {}
		}

		return defVal;
	}

	public Long get(String key, Long defVal) {
		if (isAvailable() && properties.containsKey(SdkPreference.encrypt(key))) {
			String store = SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
			try {
				return Long.parseLong(store);
			} catch (NumberFormatException ignore) {}
		}

		return defVal;
	}

	public Integer get(String key, Integer defVal) {
		if (isAvailable() && properties.containsKey(SdkPreference.encrypt(key))) {
			String store = SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
			try {
				return Integer.parseInt(store);
			} catch (NumberFormatException ignore) {}
		}

		return defVal;
	}

	public String get(String key, String defVal) {
		if (isAvailable() && properties.containsKey(SdkPreference.encrypt(key))) {
			return SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
		}

		return defVal;
	}

	public SdkProperties put(String key, Object val) {
		if (isAvailable()) {
			// String.valueOf stores a null val as the text "null". A later string get then returns
			// "null", the number getters return their default, and the Boolean getter returns
			// false.
			properties.put(SdkPreference.encrypt(key), SdkPreference.encrypt(String.valueOf(val)));
		}

		return this;
	}
}
