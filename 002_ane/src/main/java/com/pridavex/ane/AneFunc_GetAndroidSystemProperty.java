/*
 * Answers one device or runtime query from ActionScript, chosen by an optional string argument,
 * and returns the answer as a string. With no argument, or one that cannot be read, the selector
 * is "all" and the method builds a JSON-style object of Java system properties plus IMEI, wlan0
 * MAC and Android ID, using null markers. The words imei, wlanmac, btmac and androidid each return
 * that single value, and any other word is looked up as a Java system property. Every branch
 * leaves its text in strVal, which one FREObject.newObject call at the end converts.
 */
package com.pridavex.ane;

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

/*
	getAndroidSystemProperty()
*/
public class AneFunc_GetAndroidSystemProperty extends AneFuncBase implements FREFunction
{
	@Override
	public FREObject call (FREContext context, FREObject[] args) {
		FREObject retval = null;

		// Defaults to "all"; each catch below only prints the stack trace, so an argument that is
		// not a string or is invalid also falls back to "all".
		String strSel = "all";
		if (args.length >= 1) {
			try {
				strSel = args[0].getAsString();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}
		}

		String strVal = "";
		if (strSel.equals("all")) {

			// The service may be null, which the code below turns into the telephonyMgr(null)
			// marker rather than calling through it.
			TelephonyManager telephonyMgr = (TelephonyManager) context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			BluetoothAdapter.getDefaultAdapter();
			StringBuilder sbUser = new StringBuilder();
			{
				sbUser.append("{");
				{	
					// Keys swap the dots of the property names for underscores, e.g. os.version
					// becomes os_version; a property that is not set is appended as the text null.
					sbUser.append("\"os_version\""); sbUser.append(":\"");  sbUser.append(System.getProperty("os.version")); sbUser.append("\"");
					sbUser.append(",\"os_name\""); sbUser.append(":\"");  sbUser.append(System.getProperty("os.name")); sbUser.append("\"");
					sbUser.append(",\"os_arch\""); sbUser.append(":\"");  sbUser.append(System.getProperty("os.arch")); sbUser.append("\"");
					sbUser.append(",\"user_home\""); sbUser.append(":\"");  sbUser.append(System.getProperty("user.home")); sbUser.append("\"");
					sbUser.append(",\"user_name\""); sbUser.append(":\"");  sbUser.append(System.getProperty("user.name")); sbUser.append("\"");
					sbUser.append(",\"user_dir\""); sbUser.append(":\"");  sbUser.append(System.getProperty("user.dir")); sbUser.append("\"");
					sbUser.append(",\"user_timezone\""); sbUser.append(":\"");  sbUser.append(System.getProperty("user.timezone")); sbUser.append("\"");
					sbUser.append(",\"path_separator\""); sbUser.append(":\"");  sbUser.append(System.getProperty("path.separator")); sbUser.append("\"");
					sbUser.append(",\"file_separator\""); sbUser.append(":\"");  sbUser.append(System.getProperty("file.separator")); sbUser.append("\"");
					sbUser.append(",\"java_vendor_url\""); sbUser.append(":\"");  sbUser.append(System.getProperty("java.vendor.url")); sbUser.append("\"");
					sbUser.append(",\"java_class_path\""); sbUser.append(":\"");  sbUser.append(System.getProperty("java.class.path")); sbUser.append("\"");
					sbUser.append(",\"java_class_version\""); sbUser.append(":\"");  sbUser.append(System.getProperty("java.class.version")); sbUser.append("\"");
					sbUser.append(",\"java_vendor\""); sbUser.append(":\"");  sbUser.append(System.getProperty("java.vendor")); sbUser.append("\"");
					sbUser.append(",\"java_version\""); sbUser.append(":\"");  sbUser.append(System.getProperty("java.version")); sbUser.append("\"");
					sbUser.append(",\"java_home\""); sbUser.append(":\"");  sbUser.append(System.getProperty("java.home")); sbUser.append("\"");

					// In the "all" branch, a null source or value is replaced by a marker such as
					// "telephonyMgr(null)" or "teleDevId(null)". This way every key always holds
					// quoted text. A device id the app may not read counts as null.
					String teleDevId = null;
		            if (telephonyMgr != null){
		                try {
		                    teleDevId = telephonyMgr.getDeviceId();
		                } catch (SecurityException e) {
		                    e.printStackTrace();
		                }
		            }else {
		                teleDevId = "telephonyMgr(null)";
		            }
		            sbUser.append(",\"imei\""); sbUser.append(":\"");  sbUser.append(teleDevId != null ? teleDevId : "teleDevId(null)"); sbUser.append("\"");

		            byte[] macBytes = null;  
		            try {
						// Only the interface named wlan0 is read. If it does not exist, or
						// getHardwareAddress returns null, macBytes stays null and the marker
						// macBytes(null) is written.
						java.net.NetworkInterface netIface = NetworkInterface.getByName("wlan0");
						if (netIface != null)
			            	macBytes = netIface.getHardwareAddress();
			        }catch(SocketException e) {
			            e.printStackTrace();
		            }

		            String wifiMac = null;
		            // Each byte prints as two lowercase hex digits, and Formatter adds 256 to a
		            // negative byte, so bytes 0x00, 0x1A, 0xFF give 00:1a:ff once the trailing
		            // colon is dropped. An empty array yields an empty string.
		            if (macBytes != null) {
	                    // to hex string with MAC format
	                    StringBuilder sb = new StringBuilder();  
	                    for (byte mb : macBytes) // loop over byte array from above
	                        sb.append(String.format("%02x:", mb)); // format as two-digit hex
	                    if (sb.length() > 0)  
	                        sb.deleteCharAt(sb.length() - 1); // drop last character (the colon)  
	                    wifiMac = sb.toString();
		            }else{
		            	wifiMac = "macBytes(null)";
		            }
		            sbUser.append(",\"wlanmac\""); sbUser.append(":\"");  sbUser.append(wifiMac != null ? wifiMac : "wifiMac(null)"); sbUser.append("\"");

		            // ANDROID_ID is read from the secure settings table through the activity's
		            // content resolver; a null result becomes androidId(null).
		            String androidId = Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		            sbUser.append(",\"androidid\""); sbUser.append(":\"");  sbUser.append(androidId != null ? androidId : "androidId(null)"); sbUser.append("\"");
				}
				sbUser.append("}");
			}
			// The object has eighteen keys in fixed order: fifteen system properties, then imei,
			// wlanmac and androidid.
			strVal = sbUser.toString();

		} else if (strSel.equals("imei")) {

			TelephonyManager telephonyMgr = (TelephonyManager) context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr != null){
                // Unlike the "all" branch, the single-item branches hand a null from the platform
                // straight to newObject without a marker, as for a device id the app may not read.
                try {
                    strVal = telephonyMgr.getDeviceId();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    strVal = null;
                }
            }else {
                strVal = "telephonyMgr(null)";
            }

		} else if (strSel.equals("wlanmac")) {

			byte[] macBytes = null;  
            try {
				java.net.NetworkInterface netIface = NetworkInterface.getByName("wlan0");
				if (netIface != null)
	            	macBytes = netIface.getHardwareAddress();
	        }catch(SocketException e) {
	            e.printStackTrace();
            }
			
			// Uses the same hex formatting as the "all" branch, but the result is the bare MAC
			// text rather than a JSON pair.
			if (macBytes != null) {
				{
                    // to hex string with MAC format
                    StringBuilder sb = new StringBuilder();  
                    for (byte mb : macBytes) // loop over byte array from above
                        sb.append(String.format("%02x:", mb)); // format as two-digit hex
                    if (sb.length() > 0)  
                        sb.deleteCharAt(sb.length() - 1); // drop last character (the colon)  
                    strVal = sb.toString();
				}
            } else {
            	strVal = "macBytes(null)";
            } 

		} else if (strSel.equals("btmac")) {

			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null){
                // Returns whatever address the adapter reports; only a missing default adapter
                // gets the btAdapter(null) marker.
                strVal = btAdapter.getAddress();
            }else {
                strVal = "btAdapter(null)";
            }

		} else if (strSel.equals("androidid")) {

			// No marker here: a null ANDROID_ID reaches newObject as null.
			strVal = Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

		} else {

			// Fallback for any other selector, which must use the dotted property name, e.g.
			// "os.arch" rather than the os_arch key of the "all" output; an unknown name yields
			// null.
			strVal = System.getProperty(strSel);

		}

		try {
			// Every branch meets here; if newObject throws FREWrongThreadException, retval stays
			// null and ActionScript receives null.
			retval = FREObject.newObject(strVal);
		} catch (FREWrongThreadException ex) {
			ex.printStackTrace();
		}

		return retval;
	}
}
