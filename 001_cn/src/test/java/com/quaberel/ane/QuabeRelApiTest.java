/*
 * Drives the quaberel extension's account functions through SdkSession, a JUnit rule that hosts
 * the extension. sdk.call invokes a function by name, and sdk.await(level) yields the text of an
 * event dispatched at that level. The tests go through init, login, switchAccount, logout and
 * destroy, and check that the callback events agree with isLogin and getCurrentAccount. They also
 * cover login before init, a repeated login, the setConfig flag and init through OperateGate's
 * listener.
 */
package com.quaberel.ane;

import cn.m4399.operate.SdkSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREObject;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateGate;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.SdkProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuabeRelApiTest {
    @Rule
    public final SdkSession sdk = new SdkSession();

    @Before
    public void setUp() throws Exception {
        sdk.open();
    }

    private FREObject call(String name, Object... args) throws Exception {
        return sdk.call(name, args);
    }

    /**
     * Most callback events carry JSON. accountLogout is plain text, so those tests read it with
     * sdk.await directly.
     */
    private JSONObject await(String level) throws Exception {
        return new JSONObject(sdk.await(level));
    }

    /**
     * init needs the game key and the secret. initFinished then reports isLogin "false" because
     * nobody has signed in yet.
     */
    private void init() throws Exception {
        call("init", "gamekey123", "secret");
        assertEquals("false", await("initFinished").getString("isLogin"));
    }

    @Test
    public void initLoginSwitchLogout() throws Exception {
        // With only the game key, init returns -1.
        assertEquals(-1, call("init", "gamekey123").getAsInt());
        init();
        assertFalse(call("isLogin").getAsBool());

        call("login");
        JSONObject login = await("Login_CB");
        assertEquals("true", login.getString("success"));
        assertEquals(200, login.getInt("resultCode"));
        assertTrue(call("isLogin").getAsBool());
        // getCurrentAccount returns JSON text whose uid and state must match what the Login_CB
        // event reported.
        JSONObject account = new JSONObject(call("getCurrentAccount").getAsString());
        assertEquals(login.getString("uid"), account.getString("uid"));
        assertEquals(login.getString("state"), account.getString("state"));

        call("switchAccount");
        JSONObject switched = await("SwitchAccount_CB");
        assertEquals("true", switched.getString("success"));
        // Switching signs in a different user. That uid appears in SwitchAccount_CB, in
        // switchAccountFinished and in getCurrentAccount.
        assertFalse(login.getString("uid").equals(switched.getString("uid")));
        assertEquals(switched.getString("uid"), await("switchAccountFinished").getString("uid"));
        assertEquals(switched.getString("uid"), new JSONObject(call("getCurrentAccount").getAsString()).getString("uid"));

        call("logout");
        // The logout event text is "fromUserCenter:False" with a capital F, not JSON.
        assertEquals("fromUserCenter:False", sdk.await("accountLogout"));
        assertFalse(call("isLogin").getAsBool());
    }

    @Test
    public void initThroughTheGateTellsItsListener() throws Exception {
        final List<String> heard = new ArrayList<>();
        // This test bypasses the extension and initialises through OperateGate with only a game
        // key, so the listener is the sole sign that init finished.
        OperateGate.initSdk(sdk.host.activity, new OperateConfig.Builder(sdk.host.activity).setGameKey("gamekey123").build(),
                new OperateCenter.OnInitGlobalListener() {
                    @Override
                    public void onInitFinished(boolean isLogined, User userInfo) {
                        heard.add("init " + isLogined);
                    }

                    @Override
                    public void onUserAccountLogout(boolean fromUserCenter) {
                    }

                    @Override
                    public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
                    }
                });
        // Init finishes asynchronously, so the test waits until the listener has recorded
        // something before checking it.
        SdkSession.until(() -> !heard.isEmpty());
        assertEquals("[init false]", heard.toString());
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
        // current user with code 16, no new sign-in; a nickname with quotes and a backslash comes as it is
        SdkProvider.instance().getUser().nick = "say \"hi\" \\o/";
        // The nick is changed on the current user object, and that object is passed back through
        // setUser before the second login.
        SdkProvider.instance().setUser(SdkProvider.instance().getUser());
        call("login");
        JSONObject again = await("Login_CB");
        assertEquals(16, again.getInt("resultCode"));
        assertEquals(uid, again.getString("uid"));
        // Parsing the callback as JSON gives back the exact nickname, so its quotes and backslash
        // were escaped in the event text.
        assertEquals("say \"hi\" \\o/", again.getString("nick"));
    }

    @Test
    public void configDestroyAndNameAuth() throws Exception {
        // With one argument, setConfig returns the current updateUIBySDK value, true at first.
        // With "s:false" it sets the value and returns the new one. An unknown key gives null.
        assertTrue(call("setConfig", "updateUIBySDK").getAsBool());
        assertFalse(call("setConfig", "updateUIBySDK", "s:false").getAsBool());
        assertFalse(call("setConfig", "updateUIBySDK").getAsBool());
        assertNull(call("setConfig", "other"));
        // The flag is static and outlives this test, so it is set back to true for the tests that
        // follow.
        Ane4399Config._autoUpdateUIBySdk = true;
        assertNull(call("nameAuth"));

        init();
        call("login");
        await("Login_CB");
        // destroy after a login also signs the user out: accountLogout arrives and isLogin turns
        // false.
        assertNull(call("destroy"));
        assertEquals("fromUserCenter:False", sdk.await("accountLogout"));
        assertFalse(call("isLogin").getAsBool());
    }
}
