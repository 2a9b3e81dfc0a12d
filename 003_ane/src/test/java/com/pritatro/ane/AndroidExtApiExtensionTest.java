/*
 * Starts the extension in a fresh Host per test and checks each function group against Robolectric
 * shadows: device info, the emulator and root checks, the game box app, storage permissions and
 * HTTP requests to LocalServer. Answers that come later arrive as events, which await collects by
 * running the main looper. An HTTP event's text is JSON followed by " | httpRequest_result", its
 * result field holding the response body in Base64; result and body undo both layers.
 */
package com.pritatro.ane;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

import local.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AndroidExtApiExtensionTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start("com.pritatro.ane.AndroidExtApiExtension");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Only Integer and String arguments are supported; anything else fails its String cast.
     */
    private FREObject call(String name, Object... args) throws Exception {
        FREObject[] values = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
        }
        return host.call(name, values);
    }

    private static String str(FREObject value) throws Exception {
        // getAsString throws FRETypeMismatchException on an FREObject holding a null String, so
        // catching it lets assertNull check such answers.
        try {
            return value.getAsString();
        } catch (FRETypeMismatchException e) {
            return null; // a null String
        }
    }

    /** Runs the main looper until the context has dispatched that many events (10 s at most). */
    private void await(int events) throws Exception {
        // Stops as soon as enough events are in; if they never come the loop just ends and the
        // checks after it fail.
        for (int i = 0; i < 50 && host.events.size() < events; i++) {
            host.settle(200);
        }
    }

    @Test
    public void deviceInfo() throws Exception {
        assertEquals(host.activity.getPackageResourcePath(), str(call("getPackageResourcePath")));
        assertEquals(Build.MODEL, new JSONObject(str(call("getAndroidOsBuild"))).getString("MODEL"));

        String androidId = Settings.Secure.getString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject all = new JSONObject(str(call("getAndroidSystemProperty")));
        assertEquals(androidId, all.getString("androidid"));
        // With no device id on the shadow, the all-at-once JSON holds the marker while imei on its
        // own answers null.
        assertEquals("teleDevId(null)", all.getString("imei"));
        assertEquals(System.getProperty("java.version"), all.getString("java_version"));
        assertEquals(androidId, str(call("getAndroidSystemProperty", "androidid")));
        assertNull(str(call("getAndroidSystemProperty", "imei")));
        shadowOf((TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", str(call("getAndroidSystemProperty", "imei")));
        assertEquals(System.getProperty("os.arch"), str(call("getAndroidSystemProperty", "os.arch")));
        assertNull(str(call("getAndroidSystemProperty", "no.such.property")));
        // an app that may not read the device id gets the null marker, or null for "imei" alone
        shadowOf((TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertEquals("teleDevId(null)", new JSONObject(str(call("getAndroidSystemProperty"))).getString("imei"));
        assertNull(str(call("getAndroidSystemProperty", "imei")));
    }

    @Test
    public void emulatorCheck() throws Exception {
        // Robolectric's Build and system facts are a device's
        assertFalse(call("getAndroidSysStr").getAsBool());
        // Waiting for each call's event before changing the next fact ties every emdt_result event
        // to the call before it.
        await(1);
        // a system fact only: the quick answer misses it, the later event finds it
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        assertFalse(call("getAndroidSysStr").getAsBool());
        await(2);
        // The fingerprint starts with "generic", which detectSimple catches at once.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertTrue(call("getAndroidSysStr").getAsBool());
        await(3);
        // One more settle makes sure no fourth event follows, since the list is compared whole.
        host.settle(200);
        // Booleans arrive as "True" or "False", each the worker's full answer for that call.
        assertEquals(Arrays.asList("False | emdt_result", "True | emdt_result", "True | emdt_result"), host.events);
    }

    @Test
    public void checkFR() throws Exception {
        assertFalse(call("checkFR").getAsBool());
        // Any tag containing "test-keys" makes the root check true without any su file.
        ShadowBuild.setTags("test-keys");
        assertTrue(call("checkFR").getAsBool());
    }

    @Test
    public void gameBox() throws Exception {
        ShadowActivity activity = shadowOf(host.activity);
        // Before the game box package is registered, every call answers false and no activity is
        // started.
        assertFalse(call("isGameBoxInstalled").getAsBool());
        assertFalse(call("openYXHApp").getAsBool());
        assertFalse(call("jumpYXHAppPage", 123).getAsBool());
        assertNull(activity.getNextStartedActivity());

        ComponentName main = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Main");
        ShadowPackageManager packageManager = shadowOf(host.activity.getPackageManager());
        // The package needs a launcher activity to be found as installed and to be opened.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        assertTrue(call("isGameBoxInstalled").getAsBool());
        assertTrue(call("openYXHApp", "x").getAsBool());
        assertEquals(main, activity.getNextStartedActivity().getComponent());
        // Jumping sends the router action with routerUrl and game_id extras; without an argument
        // game_id falls back to 50024.
        assertTrue(call("jumpYXHAppPage", 123).getAsBool());
        Intent router = activity.getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", router.getAction());
        assertEquals("gamedetail/activity", router.getStringExtra("routerUrl"));
        assertEquals(123, router.getIntExtra("game_id", 0));
        assertTrue(call("jumpYXHAppPage").getAsBool());
        assertEquals(50024, activity.getNextStartedActivity().getIntExtra("game_id", 0));
    }

    @Test
    public void verifyPermissions() throws Exception {
        ShadowActivity activity = shadowOf(host.activity);
        // A first call without the storage permissions answers false and requests both.
        assertFalse(call("verifyPermissions").getAsBool());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertTrue(call("verifyPermissions").getAsBool());
        // Once both are granted the call answers true and asks for nothing more, so the last
        // request is still the earlier one.
        assertSame(request, activity.getLastRequestedPermission());
    }

    /**
     * Strips the level suffix and parses what is left as the JSON result.
     */
    private JSONObject result(int i) throws Exception {
        String event = host.events.get(i);
        assertTrue(event, event.endsWith(" | httpRequest_result"));
        return new JSONObject(event.substring(0, event.length() - " | httpRequest_result".length()));
    }

    private static String body(JSONObject result) throws Exception {
        return new String(Base64.getDecoder().decode(result.getString("result")), "UTF-8");
    }

    @Test
    public void httpRequest() throws Exception {
        // The server is stopped in finally, and await stays inside the try so the tasks still
        // reach it.
        LocalServer.start();
        try {
            assertTrue(call("httpRequest", "https://api.example/echo?x=1").getAsBool());
            assertTrue(call("httpRequest", "https://api.example/echo?x=1", "post").getAsBool());
            assertTrue(call("httpRequest", "https://api.example/status/404").getAsBool());
            assertTrue(call("httpRequest", "https://unknown.example/").getAsBool());
            // Without a URL no task starts, so five calls give four events.
            assertFalse(call("httpRequest").getAsBool());
            await(4);
        } finally {
            LocalServer.stop();
        }
        assertEquals(4, host.events.size());
        assertEquals("https://api.example/echo?x=1", result(0).getString("url"));
        assertEquals("GET api.example /echo?x=1\n", body(result(0)));
        assertEquals(200, result(0).getInt("statusCode"));
        // A post moves the query into the body: /echo?x=1 is sent as path /echo with body x=1.
        assertEquals("POST api.example /echo\nx=1\n", body(result(1)));
        assertEquals(200, result(1).getInt("statusCode"));
        // An error status such as 404 gives the body "httpRequest exception:" plus the URL, with
        // the status code kept.
        assertEquals("httpRequest exception:https://api.example/status/404", body(result(2)));
        assertEquals(404, result(2).getInt("statusCode"));
        assertTrue(body(result(3)), body(result(3)).startsWith("httpRequest exception:"));
        // A host that can't be reached also gives exception text, with status code 0.
        assertEquals(0, result(3).getInt("statusCode"));
    }
}
