package com.quaberel.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.air.host.Host;
import com.adobe.fre.FREObject;

import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.provider.SdkProvider;

import local.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QuabeRelApiTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // the SDK's state is static and outlives a test: start each one before init, logged out
        Field inited = InitManager.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        SdkProvider.instance().setUser(null);
        LocalServer.start();
        host = Host.start("com.quaberel.ane.QuabeRelApiExtension");
    }

    @After
    public void tearDown() {
        host.stop();
        LocalServer.stop();
    }

    private FREObject call(String name, Object... args) throws Exception {
        FREObject[] a = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = Host.parse(String.valueOf(args[i]));
        }
        return host.call(name, a);
    }

    /** Runs the main looper until the status event with this level comes, and returns its code. */
    private String awaitCode(String level) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String e : host.events) {
                if (e.endsWith(" | " + level)) {
                    host.events.remove(e);
                    return e.substring(0, e.length() - level.length() - 3);
                }
            }
            host.settle(100);
        }
        throw new AssertionError("no event " + level + " in " + host.events);
    }

    private JSONObject await(String level) throws Exception {
        return new JSONObject(awaitCode(level));
    }

    private void init() throws Exception {
        call("init", "gamekey123", "secret");
        assertEquals("false", await("initFinished").getString("isLogin"));
    }

    @Test
    public void initLoginSwitchLogout() throws Exception {
        assertEquals(-1, call("init", "gamekey123").getAsInt());
        init();
        assertFalse(call("isLogin").getAsBool());

        call("login");
        JSONObject login = await("Login_CB");
        assertEquals("true", login.getString("success"));
        assertEquals(200, login.getInt("resultCode"));
        assertTrue(call("isLogin").getAsBool());
        JSONObject account = new JSONObject(call("getCurrentAccount").getAsString());
        assertEquals(login.getString("uid"), account.getString("uid"));
        assertEquals(login.getString("state"), account.getString("state"));

        call("switchAccount");
        JSONObject switched = await("SwitchAccount_CB");
        assertEquals("true", switched.getString("success"));
        assertFalse(login.getString("uid").equals(switched.getString("uid")));
        assertEquals(switched.getString("uid"), await("switchAccountFinished").getString("uid"));
        assertEquals(switched.getString("uid"), new JSONObject(call("getCurrentAccount").getAsString()).getString("uid"));

        call("logout");
        assertEquals("fromUserCenter:False", awaitCode("accountLogout"));
        assertFalse(call("isLogin").getAsBool());
    }

    @Test
    public void loginRules() throws Exception {
        // before init: failure code 21 with an empty user
        call("login");
        JSONObject early = await("Login_CB");
        assertEquals("false", early.getString("success"));
        assertEquals(21, early.getInt("resultCode"));
        assertEquals("", early.getString("uid"));

        init();
        call("login");
        String uid = await("Login_CB").getString("uid");
        // again within 3 s of the last login (counted from now, whatever the machine's speed): the
        // current user with code 16, no new sign-in
        SdkProvider.instance().setUser(SdkProvider.instance().getUser());
        call("login");
        JSONObject again = await("Login_CB");
        assertEquals(16, again.getInt("resultCode"));
        assertEquals(uid, again.getString("uid"));
    }

    @Test
    public void configDestroyAndNameAuth() throws Exception {
        assertTrue(call("setConfig", "updateUIBySDK").getAsBool());
        assertFalse(call("setConfig", "updateUIBySDK", "s:false").getAsBool());
        assertFalse(call("setConfig", "updateUIBySDK").getAsBool());
        assertNull(call("setConfig", "other"));
        Ane4399Config._autoUpdateUIBySdk = true;
        assertNull(call("nameAuth"));

        init();
        call("login");
        await("Login_CB");
        assertNull(call("destroy"));
        assertEquals("fromUserCenter:False", awaitCode("accountLogout"));
        assertFalse(call("isLogin").getAsBool());
    }
}
