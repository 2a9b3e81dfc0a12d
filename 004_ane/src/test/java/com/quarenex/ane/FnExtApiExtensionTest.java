/*
 * Starts the extension in a fresh Host per test and checks device ids, the supported-function
 * query and the web view dialog; every function here answers a String, which call reads with
 * getAsString.
 */
package com.quarenex.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FnExtApiExtensionTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start("com.quarenex.ane.FnExtApiExtension");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String call(String name, FREObject... args) throws Exception {
        return host.call(name, args).getAsString();
    }

    @Test
    public void deviceIds() throws Exception {
        String deviceId = call("getFnDeviceId");
        // The pattern only checks 36 characters of lowercase hex and dashes, the length of a UUID
        // in text.
        assertTrue(deviceId, deviceId.matches("[0-9a-f-]{36}"));
        // No argument reads the same id as "getDeviceId".
        assertEquals(deviceId, call("getFnDeviceId", FREObject.newObject("getDeviceId")));
        String pid = call("getFnDeviceId", FREObject.newObject("getRawFNPid"));
        // The pid is stable across calls and is a different value from the device id.
        assertEquals(pid, call("getFnDeviceId", FREObject.newObject("getRawFNPid")));
        assertNotEquals(deviceId, pid);
        // An unknown type answers an error text ending with the type it was given.
        assertEquals("[err]unk type:imei", call("getFnDeviceId", FREObject.newObject("imei")));
        // an argument that is not a String reads as ""
        assertEquals("[err]unk type:", call("getFnDeviceId", FREObject.newObject(1)));
    }

    @Test
    public void supportedFunctions() throws Exception {
        // "True" with no argument, while "pay" is unsupported and gives "False".
        assertEquals("True", call("SsjjFNSDKisSurportFunc"));
        assertEquals("False", call("SsjjFNSDKisSurportFunc", FREObject.newObject("pay")));
    }

    @Test
    public void showWebView() throws Exception {
        // With no argument the web view uses webType yinsi and fullScreen false, echoed in the
        // answer, and the dialog shown takes the webType as title.
        assertEquals("showWebView {webType=yinsi, fullScreen=false}", call("SsjjFNSDKinvokeShowWebView"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("yinsi", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString());
        assertEquals("showWebView {webType=yonghu, fullScreen=false}",
                call("SsjjFNSDKinvokeShowWebView", FREObject.newObject("yonghu")));
    }
}
