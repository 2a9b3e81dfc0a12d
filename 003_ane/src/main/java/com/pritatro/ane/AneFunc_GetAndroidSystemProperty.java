/*
 * Returns one device or runtime value chosen by a selector string in the first argument, or a
 * JSON-shaped object holding many of them when the selector is "all" or missing. Named selectors
 * read the IMEI, the wlan0 MAC, the Bluetooth MAC or the Android ID. Any other selector is passed
 * to System.getProperty. Where a source is absent, the branches often return placeholder texts
 * such as "macBytes(null)" instead of null.
 */
package com.pritatro.ane;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.net.NetworkInterface;
import java.net.SocketException;

/** GetAndroidSystemProperty */
public class AneFunc_GetAndroidSystemProperty extends AneFuncBase implements FREFunction
{
	/** Constructor */
	public AneFunc_GetAndroidSystemProperty() {}


	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		String ret = null;

		// "all" stays the selector when no argument is given and when reading the argument throws,
		// because each catch only logs.
		String strSel = "all";
		if (args.length >= 1) {
			try {
				strSel = args[0].getAsString();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (FRETypeMismatchException e) {
				e.printStackTrace();
			}
			catch (FREInvalidObjectException e) {
				e.printStackTrace();
			}
			catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
		}

		if (strSel.equals("all")) {
			// getSystemService can return null on devices without telephony; the null check below
			// handles that case.
			TelephonyManager telephonyMgr = (TelephonyManager) context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			BluetoothAdapter.getDefaultAdapter();

			StringBuilder sbUser = new StringBuilder();
			sbUser.append("{");
			{
				// System.getProperty returns null for an unset key, and StringBuilder appends that
				// as the text null inside the quotes.
				sbUser.append("\"os_version\":\"").append(System.getProperty("os.version")).append("\"");
				sbUser.append(",\"os_name\":\"").append(System.getProperty("os.name")).append("\"");
				sbUser.append(",\"os_arch\":\"").append(System.getProperty("os.arch")).append("\"");
				sbUser.append(",\"user_home\":\"").append(System.getProperty("user.home")).append("\"");
				sbUser.append(",\"user_name\":\"").append(System.getProperty("user.name")).append("\"");
				sbUser.append(",\"user_dir\":\"").append(System.getProperty("user.dir")).append("\"");
				sbUser.append(",\"user_timezone\":\"").append(System.getProperty("user.timezone")).append("\"");
				sbUser.append(",\"path_separator\":\"").append(System.getProperty("path.separator")).append("\"");
				sbUser.append(",\"file_separator\":\"").append(System.getProperty("file.separator")).append("\"");
				sbUser.append(",\"java_vendor_url\":\"").append(System.getProperty("java.vendor.url")).append("\"");
				sbUser.append(",\"java_class_path\":\"").append(System.getProperty("java.class.path")).append("\"");
				sbUser.append(",\"java_class_version\":\"").append(System.getProperty("java.class.version")).append("\"");
				sbUser.append(",\"java_vendor\":\"").append(System.getProperty("java.vendor")).append("\"");
				sbUser.append(",\"java_version\":\"").append(System.getProperty("java.version")).append("\"");
				sbUser.append(",\"java_home\":\"").append(System.getProperty("java.home")).append("\"");

				// A missing telephony service and a null device id get different placeholder
				// texts, so the caller can tell them apart. A device id the app may not read
				// counts as null.
				String teleDevId = null;
				if (null != telephonyMgr) {
					try {
						teleDevId = telephonyMgr.getDeviceId();
					}
					catch (SecurityException e) {
						e.printStackTrace();
					}
				}
				else {
					teleDevId = "telephonyMgr(null)";
				}
				sbUser.append(",\"imei\":\"").append((teleDevId != null) ? teleDevId : "teleDevId(null)").append("\"");


				byte[] macBytes = null;
				try {
					// getByName returns null when no interface named wlan0 exists, so macBytes
					// stays null and the placeholder is used.
					NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
					if (networkInterface != null) {
						macBytes = networkInterface.getHardwareAddress();
					}
				}
				catch (SocketException e) {
					e.printStackTrace();
				}

				String wifiMac = "macBytes(null)";
				if (macBytes != null) {
					StringBuilder sb = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two lowercase hex digits and a colon, e.g. bytes
						// 0x0A,0xFF give "0a:ff:". Formatting a byte with %x adds 256 to negative
						// values, so 0xFF prints as ff and not as a sign-extended int.
						sb.append(String.format("%02x:", b));
					}
					// Drops the trailing colon, turning "0a:ff:" into "0a:ff"; the length check
					// leaves an empty hardware address as an empty string.
					if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
					wifiMac = sb.toString();
				}
				sbUser.append(",\"wlanmac\":\"").append((wifiMac != null) ? wifiMac : "wifiMac(null)").append("\"");


				// getString returns null when the setting is absent, which the next line maps to
				// "androidId(null)".
				String androidId = Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				sbUser.append(",\"androidid\":\"").append((androidId != null) ? androidId : "androidId(null)").append("\"");
			}
			sbUser.append("}");
			ret = sbUser.toString();
		}
		else if (strSel.equals("imei")) {
			TelephonyManager telephonyMgr = (TelephonyManager) context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// Unlike the all branch, a null device id, or one the app may not read, is returned
			// as null rather than as a placeholder.
			try {
				// If getDeviceId throws SecurityException, ret keeps its initial null.
				ret = (null != telephonyMgr) ? (telephonyMgr.getDeviceId()) : ("telephonyMgr(null)");
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		else if (strSel.equals("wlanmac")) {
			byte[] macBytes = null;
			try {
				// Duplicates the wlan0 lookup and formatting from the all branch; a change to the
				// MAC format needs to be made in both places.
				NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
				if (networkInterface != null) {
					macBytes = networkInterface.getHardwareAddress();
				}
			}
			catch (SocketException e) {
				e.printStackTrace();
			}

			if (macBytes != null) {
				StringBuilder sb = new StringBuilder();
				for (byte b : macBytes) {
					sb.append(String.format("%02x:", b));
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				ret = sb.toString();
			}
			else {
				ret = "macBytes(null)";
			}
		}
		else if (strSel.equals("btmac")) {
			// getDefaultAdapter returns null on devices without Bluetooth hardware.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null != btAdapter) {
				ret = btAdapter.getAddress();
			}
			else {
				ret = "btAdapter(null)";
			}
		}
		else if (strSel.equals("androidid")) {
			// Unlike the all branch, no placeholder is used here, so a missing Android ID comes
			// back as null.
			ret = Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		else {
			// any other selector is read as a Java system property
			ret = System.getProperty(strSel);
		}

		FREObject object = null;
		try {
			// ret may be null on several paths above; it is passed to newObject as it is.
			object = FREObject.newObject(ret);
		}
		catch (final FREWrongThreadException e) {
			e.printStackTrace();
		}

		return object;
	}

}
