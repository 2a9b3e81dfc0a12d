/*
 * Drives the one-key phone login end to end under Robolectric. A shadowed telephony service
 * supplies the SIM operator and number, and the login flow starts the carrier's auth activity,
 * which the test builds by hand from the recorded intent. Outcomes are read from the host's event
 * log or from a LoginCallback. The first test follows the successful path through the privacy
 * check box. The second walks the failure codes for leaving the page, an unsupported SIM and an
 * incomplete config, then checks that the game's own login still succeeds.
 */
package cn.m4399.operate.account.onekey.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.m4399.operate.SdkSession;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;

import com.adobe.air.host.Host;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import local.server.OneKeyServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Phone-state permissions are granted before init so the login flow may read the operator
        // and number that sim sets.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        host = sdk.open().init("onekey-game", false).host;
    }

    /**
     * Called before each login below, so that login sees this operator and number.
     */
    private void sim(String operator, String number) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
    }

    /** The auth page the carrier's SDK started. */
    private ActivityController<GenLoginAuthActivity> authPage() {
        // Robolectric records started activities without launching them, so the page is built from
        // the next recorded intent; reading that intent also consumes it, so each call sees the
        // next start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("auth page not started", intent);
        assertEquals(GenLoginAuthActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GenLoginAuthActivity.class, intent).setup();
    }

    private String loginEvent() {
        // Returns the first Login_CB entry in the host's event log, or null while no login result
        // has arrived.
        for (String e : host.events) {
            if (e.endsWith("| Login_CB")) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void oneKeyLoginSignsInThePhonesAccount() throws Exception {
        sim("46000", "+8613812345678");
        host.call("login");
        host.settle(300);
        GenLoginAuthActivity page = authPage().get();
        // The casts follow the page's view tree: the content's first child, the row at index 1
        // holding the box and the privacy text, and the login button at index 2, so a layout
        // change breaks them.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) root.getChildAt(1);
        // the SDK's theme reached the page: its privacy line with the operator's terms and the agreement
        String privacy = ((TextView) row.getChildAt(1)).getText().toString();
        assertTrue(privacy, privacy.contains("《中国移动认证服务条款》") && privacy.contains("《用户协议》"));
        // login needs the privacy box ticked
        View login = root.getChildAt(2);
        // A click with the box unticked must leave no Login_CB event after settling.
        login.performClick();
        host.settle(200);
        assertEquals(null, loginEvent());
        ((CheckBox) row.getChildAt(0)).setChecked(true);
        login.performClick();
        // Blocks until the host logs the login callback event.
        sdk.await("Login_CB");

        String event = loginEvent();
        assertNotNull(host.events.toString(), event);
        // Worked example: from "+8613812345678" the nickname is the number masked in the middle,
        // "138****5678", and the stored name below is the number without its "+86" prefix.
        assertTrue(event, event.contains("\"success\":\"true\"") && event.contains("\"nick\":\"138****5678\""));
        assertTrue(page.isFinishing());
        assertTrue(SdkProvider.instance().isUserValid());
        assertEquals("13812345678", SdkProvider.instance().getUser().name);
    }

    @Test
    public void carrierFailuresReachTheCallbackAndLoginFallsBack() throws Exception {
        final List<AlResult<JSONObject>> results = new ArrayList<>();
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onLoginFinished(AlResult<JSONObject> result) {
                results.add(result);
            }
        };
        // The oneKey part of the config received at init is used for the first two calls.
        ClientConfig config = SdkProvider.instance().getConfig().oneKey;

        // a China Mobile SIM, the user leaves the auth page: 200020
        sim("46000", "13812345678");
        OneKeyManager.instance().login(host.activity, config, callback);
        host.settle(200);
        authPage().get().onBackPressed();
        host.settle(200);
        assertEquals(200020, results.get(0).code());
        // the carrier's failure is reported to the report server
        String report = "";
        // The report arrives asynchronously, so this polls up to 50 times at 50 ms, reading the
        // server's shared list under its lock, until the first report has a data field.
        for (int i = 0; i < 50 && report.isEmpty(); i++) {
            host.settle(50);
            synchronized (OneKeyServer.reports) {
                report = OneKeyServer.reports.isEmpty() ? "" : OneKeyServer.reports.get(0).get("data");
            }
        }
        // The data field is JSON carrying the action, the failure code and the operator code of
        // the SIM.
        JSONObject data = new JSONObject(report);
        assertEquals("3rd_login", data.getString("action"));
        assertEquals(200020, data.getInt("code"));
        assertEquals("46000", data.getString("mnc"));

        // not a China Mobile SIM: the pre-login fails with 200010
        sim("46003", "13312345678");
        OneKeyManager.instance().login(host.activity, config, callback);
        host.settle(200);
        // This SIM fails before any auth page starts, so only the callback result is checked.
        assertEquals(200010, results.get(1).code());
        assertEquals(false, results.get(1).success());

        // config missing the carrier's app id: 180
        OneKeyManager.instance().login(host.activity, ClientConfig.parse(new JSONObject().put("enabled", true)), callback);
        assertEquals(180, results.get(2).code());

        // and the game's login falls back to the device's account
        host.call("login");
        sdk.await("Login_CB");
        // Success here means a name starting with guest_, unlike the masked phone nickname of the
        // one-key path.
        String event = loginEvent();
        assertNotNull(host.events.toString(), event);
        assertTrue(event, event.contains("\"success\":\"true\"") && event.contains("\"name\":\"guest_"));
    }
}
