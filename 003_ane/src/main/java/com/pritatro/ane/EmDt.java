/*
 * Built through with(context), it keeps the context only for the telephony check. detectSimple
 * answers on the caller's thread, while each detect call starts its own thread and calls the
 * listener there, not on the caller's thread.
 */
package com.pritatro.ane;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * Emulator detector behind getAndroidSysStr. detectSimple() looks at the Build fields emulator
 * images set; detect() also looks at the system facts (qemu properties and device files, the
 * telephony operator name) on a worker thread and tells its listener once.
 */
public class EmDt
{
	public interface OnEmulatorDetectorListener
	{
		void onResult(boolean isEmulator);
	}

	private static final String[] QEMU_FILES = {
		"/dev/socket/qemud", "/dev/qemu_pipe", "/dev/goldfish_pipe", "/sys/qemu_trace",
		"/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so"
	};

	private final Context _context;

	private EmDt(Context context)
	{
		_context = context;
	}

	public static EmDt with(Context context)
	{
		return new EmDt(context);
	}

	/** Build fields only: fast, answered at once. */
	public boolean detectSimple()
	{
		// HARDWARE must match the regex as a whole, so "goldfish" and "vbox86p" pass but
		// "goldfish2" does not.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
			|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
			|| Build.MANUFACTURER.contains("Genymotion")
			|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
			|| Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator")
			|| Build.HARDWARE.matches("goldfish|ranchu|vbox86.*");
	}

	/** The Build fields and the system facts, checked on a worker thread; the listener is called once. */
	public void detect(final OnEmulatorDetectorListener listener)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// detectSimple runs again here, so the listener gets true if either set of checks
				// hits, e.g. ro.kernel.qemu=1 alone.
				listener.onResult(detectSimple() || detectSystem());
			}
		}, "EmDt").start();
	}

	private boolean detectSystem()
	{
		// property gives "" for an unset name, so matches never meets a null.
		if ("1".equals(property("ro.kernel.qemu")) || property("ro.hardware").matches("goldfish|ranchu|vbox86.*")) {
			return true;
		}
		for (String path : QEMU_FILES) {
			if (new File(path).exists()) {
				return true;
			}
		}
		TelephonyManager telephonyMgr = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as no emulator; the operator name is compared to
		// "Android" ignoring case.
		return telephonyMgr != null && "Android".equalsIgnoreCase(telephonyMgr.getNetworkOperatorName());
	}

	/** A system property (android.os.SystemProperties is hidden, so it is read by reflection); "" if unset. */
	private static String property(String name)
	{
		try {
			Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
			// Any failure in the reflective lookup or call reads as unset.
			return value != null ? (String) value : "";
		}
		catch (Exception e) {
			return "";
		}
	}
}
