/*
 * Builds a JSON-shaped text object from the static android.os.Build fields and returns it to
 * ActionScript as one string. The object is assembled by hand and each value is written inside
 * quotes, numeric ones included. If the FRE string cannot be created on this thread, the function
 * returns null.
 */
package com.pritatro.ane;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/** getAndroidOsBuild */
public class AneFunc_GetAndroidOsBuild extends AneFuncBase implements FREFunction
{
	/** Constructor */
	public AneFunc_GetAndroidOsBuild() {}

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		// Every key after the first begins with a comma, so the fields can be reordered as long as
		// BOARD, or whichever field comes first, keeps no leading comma.
		StringBuilder sbUser = new StringBuilder();
		sbUser.append("{");
		{
			sbUser.append("\"BOARD\":\"").append(Build.BOARD).append("\"");
			sbUser.append(",\"BRAND\":\"").append(Build.BRAND).append("\"");
			sbUser.append(",\"BOOTLOADER\":\"").append(Build.BOOTLOADER).append("\"");
			sbUser.append(",\"CPU_ABI\":\"").append(Build.CPU_ABI).append("\"");
			sbUser.append(",\"CPU_ABI2\":\"").append(Build.CPU_ABI2).append("\"");
			sbUser.append(",\"DEVICE\":\"").append(Build.DEVICE).append("\"");
			sbUser.append(",\"DISPLAY\":\"").append(Build.DISPLAY).append("\"");
			sbUser.append(",\"FINGERPRINT\":\"").append(Build.FINGERPRINT).append("\"");
			sbUser.append(",\"SERIAL\":\"").append(Build.SERIAL).append("\"");
			sbUser.append(",\"ID\":\"").append(Build.ID).append("\"");
			sbUser.append(",\"MANUFACTURER\":\"").append(Build.MANUFACTURER).append("\"");
			sbUser.append(",\"MODEL\":\"").append(Build.MODEL).append("\"");
			sbUser.append(",\"HARDWARE\":\"").append(Build.HARDWARE).append("\"");
			sbUser.append(",\"PRODUCT\":\"").append(Build.PRODUCT).append("\"");
			sbUser.append(",\"TAGS\":\"").append(Build.TAGS).append("\"");
			sbUser.append(",\"TYPE\":\"").append(Build.TYPE).append("\"");
			sbUser.append(",\"VERSION_CODENAME\":\"").append(Build.VERSION.CODENAME).append("\"");
			sbUser.append(",\"VERSION_INCREMENTAL\":\"").append(Build.VERSION.INCREMENTAL).append("\"");
			sbUser.append(",\"VERSION_RELEASE\":\"").append(Build.VERSION.RELEASE).append("\"");
			// SDK_INT is an int but is emitted as a quoted string, e.g. API 29 gives
			// "VERSION_SDK_INT":"29", so the reader must parse it back to a number.
			sbUser.append(",\"VERSION_SDK_INT\":\"").append(Build.VERSION.SDK_INT).append("\"");
			sbUser.append(",\"HOST\":\"").append(Build.HOST).append("\"");
			sbUser.append(",\"USER\":\"").append(Build.USER).append("\"");
			// TIME is the build timestamp in milliseconds as a long, also quoted.
			sbUser.append(",\"TIME\":\"").append(Build.TIME).append("\"");
		}
		sbUser.append("}");

		final String ret = sbUser.toString();

		FREObject object = null;
		try {
			// On FREWrongThreadException the catch leaves object null, and null is what
			// ActionScript receives.
			object = FREObject.newObject(ret);
		}
		catch (final FREWrongThreadException e) {
			e.printStackTrace();
		}

		return object;
	}

}
