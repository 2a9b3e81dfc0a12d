/*
 * Gathers fields of android.os.Build and Build.VERSION into one JSON-style object text and returns
 * it to ActionScript as a string through the FRE bridge. call builds the text in a StringBuilder
 * with a fixed key order and converts it once with FREObject.newObject. If that conversion throws
 * FREWrongThreadException, the stack trace is printed and null is returned. No arguments are read.
 */
package com.pridavex.ane;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/*
	getAndroidOsBuild()
*/
public class AneFunc_GetAndroidOsBuild extends AneFuncBase implements FREFunction
{
	/**
	 * args is ignored, so the result depends only on the device's build constants.
	 */
	public FREObject call (FREContext context, FREObject[] args) {
		FREObject retval = null;

		StringBuilder sbUser = new StringBuilder();
		{
			sbUser.append("{");
			{
				// Only this first pair lacks a leading comma; every later append starts with one,
				// so the text reads {"BOARD":"a","BRAND":"b",...}. A null field is appended by
				// StringBuilder as the four letters null inside the quotes.
				sbUser.append("\"BOARD\""); sbUser.append(":\"");  sbUser.append(Build.BOARD); sbUser.append("\"");
				sbUser.append(",\"BRAND\""); sbUser.append(":\"");  sbUser.append(Build.BRAND); sbUser.append("\"");
				sbUser.append(",\"BOOTLOADER\""); sbUser.append(":\"");  sbUser.append(Build.BOOTLOADER); sbUser.append("\"");
				sbUser.append(",\"CPU_ABI\""); sbUser.append(":\"");  sbUser.append(Build.CPU_ABI); sbUser.append("\"");
				sbUser.append(",\"CPU_ABI2\""); sbUser.append(":\"");  sbUser.append(Build.CPU_ABI2); sbUser.append("\"");
				sbUser.append(",\"DEVICE\""); sbUser.append(":\"");  sbUser.append(Build.DEVICE); sbUser.append("\"");
				sbUser.append(",\"DISPLAY\""); sbUser.append(":\"");  sbUser.append(Build.DISPLAY); sbUser.append("\"");
				sbUser.append(",\"FINGERPRINT\""); sbUser.append(":\"");  sbUser.append(Build.FINGERPRINT); sbUser.append("\"");
				sbUser.append(",\"SERIAL\""); sbUser.append(":\"");  sbUser.append(Build.SERIAL); sbUser.append("\"");
				sbUser.append(",\"ID\""); sbUser.append(":\"");  sbUser.append(Build.ID); sbUser.append("\"");
				sbUser.append(",\"MANUFACTURER\""); sbUser.append(":\"");  sbUser.append(Build.MANUFACTURER); sbUser.append("\"");
				sbUser.append(",\"MODEL\""); sbUser.append(":\"");  sbUser.append(Build.MODEL); sbUser.append("\"");
				sbUser.append(",\"HARDWARE\""); sbUser.append(":\"");  sbUser.append(Build.HARDWARE); sbUser.append("\"");
				sbUser.append(",\"PRODUCT\""); sbUser.append(":\"");  sbUser.append(Build.PRODUCT); sbUser.append("\"");
				sbUser.append(",\"TAGS\""); sbUser.append(":\"");  sbUser.append(Build.TAGS); sbUser.append("\"");
				sbUser.append(",\"TYPE\""); sbUser.append(":\"");  sbUser.append(Build.TYPE); sbUser.append("\"");
				sbUser.append(",\"VERSION_CODENAME\""); sbUser.append(":\"");  sbUser.append(Build.VERSION.CODENAME); sbUser.append("\"");
				sbUser.append(",\"VERSION_INCREMENTAL\""); sbUser.append(":\"");  sbUser.append(Build.VERSION.INCREMENTAL); sbUser.append("\"");
				sbUser.append(",\"VERSION_RELEASE\""); sbUser.append(":\"");  sbUser.append(Build.VERSION.RELEASE); sbUser.append("\"");
				// SDK_INT is an int and TIME a long, yet both are wrapped in quotes like the rest,
				// so every value in the object is a string, e.g. "VERSION_SDK_INT":"21".
				sbUser.append(",\"VERSION_SDK_INT\""); sbUser.append(":\"");  sbUser.append(Build.VERSION.SDK_INT); sbUser.append("\"");
				sbUser.append(",\"HOST\""); sbUser.append(":\"");  sbUser.append(Build.HOST); sbUser.append("\"");
				sbUser.append(",\"USER\""); sbUser.append(":\"");  sbUser.append(Build.USER); sbUser.append("\"");
				sbUser.append(",\"TIME\""); sbUser.append(":\"");  sbUser.append(Build.TIME); sbUser.append("\"");
			}
			sbUser.append("}");
		}

		try {
			String strVal = sbUser.toString();
			retval = FREObject.newObject(strVal);
		} catch (FREWrongThreadException ex) {
			ex.printStackTrace();
		}

		return retval;
	}
}
