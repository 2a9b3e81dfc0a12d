/*
 * Answers the game one boolean from two local checks, the process memory map first and root signs
 * second, or null if the boolean can't be made on this thread.
 */
package com.pritatro.ane;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * checkFR: F = Frida, R = root. Like the emulator check beside it (getAndroidSysStr), it tells the
 * game whether the device can tamper with it. Returns true when a Frida agent is loaded in this
 * process (named in /proc/self/maps) or the device is rooted (an su binary in the usual places, or
 * a build signed with test keys); otherwise false. No arguments are read.
 */
public class AneFunc_CheckFR extends AneFuncBase implements FREFunction
{
	/**
	 * Only existence is tested, so Superuser.apk counts the same as an su binary.
	 */
	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/su/bin/su", "/system/sd/xbin/su", "/data/local/su",
		"/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
	};

	/** Constructor */
	public AneFunc_CheckFR() {}

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		// || stops at the first true, so isRooted is skipped once hasFrida finds a match.
		boolean ret = hasFrida() || isRooted();

		FREObject object = null;
		try {
			object = FREObject.newObject(ret);
		}
		catch (final FREWrongThreadException e) {
			e.printStackTrace();
		}

		return object;
	}

	private static boolean hasFrida()
	{
		try {
			// Any failure to open or read the map is printed and counts as no match.
			BufferedReader in = new BufferedReader(new FileReader("/proc/self/maps"));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					if (line.contains("frida")) {
						return true;
					}
				}
			}
			finally {
				// Closes the reader also when the loop returns true early.
				in.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean isRooted()
	{
		// TAGS may be null, hence the check before contains.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
