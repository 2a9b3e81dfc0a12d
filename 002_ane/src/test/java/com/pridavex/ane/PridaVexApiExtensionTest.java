/*
 * Starts the extension in a fresh Host per test and checks its device-information functions
 * against what Robolectric's activity, Build and TelephonyManager shadow report. System properties
 * are read one name at a time or, with no argument, all at once as JSON, where a key like user_dir
 * stands for user.dir.
 */
package com.pridavex.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PridaVexApiExtensionTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start("com.pridavex.ane.PridaVexApiExtension");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * A Java null answer stays null; any other answer is read with getAsString.
     */
    private String call(String name, Object... args) throws Exception {
        FREObject[] fre = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            fre[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
        }
        FREObject result = host.call(name, fre);
        return result == null ? null : result.getAsString();
    }

    @Test
    public void packageNameAndPaths() throws Exception {
        assertEquals("air.FPS.MOBILE.fpsMProduct", call("getPackageName"));
        // The extension is also expected to leave an airassets folder under the external files
        // directory.
        assertTrue(new File(host.activity.getExternalFilesDir(null), "airassets").isDirectory());
        assertEquals(host.activity.getPackageResourcePath(), call("getPackageResourcePath"));
    }

    @Test
    public void osBuild() throws Exception {
        JSONObject build = new JSONObject(call("getAndroidOsBuild"));
        assertEquals(Build.MODEL, build.getString("MODEL"));
        // The JSON holds SDK_INT as text, so it is compared through String.valueOf.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), build.getString("VERSION_SDK_INT"));
    }

    @Test
    public void systemProperties() throws Exception {
        // Setting a device id on the shadow gives imei a known value to match.
        shadowOf((TelephonyManager) host.activity.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
        String androidId = Settings.Secure.getString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(androidId, call("getAndroidSystemProperty", "androidid"));
        assertEquals("861234567890123", call("getAndroidSystemProperty", "imei"));
        assertEquals(System.getProperty("os.name"), call("getAndroidSystemProperty", "os.name"));
        // An unknown name answers an FREObject whose text is "null" rather than a Java null, so
        // the raw answer's toString is compared.
        assertEquals("null", host.call("getAndroidSystemProperty", FREObject.newObject("no.such.property")).toString());
        // no argument means "all"; a device without wlan0 reports the null marker
        JSONObject all = new JSONObject(call("getAndroidSystemProperty"));
        assertEquals(androidId, all.getString("androidid"));
        assertEquals("861234567890123", all.getString("imei"));
        assertEquals(System.getProperty("user.dir"), all.getString("user_dir"));
        String mac = call("getAndroidSystemProperty", "wlanmac");
        // The expected value falls back to the marker only when the single read is null, so the
        // check holds on either kind of device.
        assertEquals(mac == null ? "wifiMac(null)" : mac, all.getString("wlanmac"));
        // an app that may not read the device id gets the null marker, or null for "imei" alone
        shadowOf((TelephonyManager) host.activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals("teleDevId(null)", new JSONObject(call("getAndroidSystemProperty")).getString("imei"));
        assertEquals("null", host.call("getAndroidSystemProperty", FREObject.newObject("imei")).toString());
    }
}
