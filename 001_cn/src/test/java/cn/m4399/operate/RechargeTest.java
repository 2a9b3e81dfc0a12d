/*
 * Runs recharge end to end through the extension's "recharge" function, the SDK's checks and pay
 * flow, the local PayServer and the local order history. The session is only opened, so each test
 * inits and signs in through extension calls itself. Results come back as recharge_CB events whose
 * JSON carries success, resultMsg as "resultCode-N" and msg. PayServer.orders lists what was
 * posted. OrderHistory.queryByMark reads the local record, where status 1 means unpaid and 0 means
 * paid.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.order.history.OrderDbModel;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import com.adobe.air.host.Host;

import local.server.PayServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Recharge from the quaberel extension's recharge function through the SDK's pay flow to recharge_CB. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = sdk.open().host;
    }

    private void call(String name, Object... args) throws Exception {
        sdk.call(name, args);
    }

    /** The next event of this level, as JSON. */
    private JSONObject await(String level) throws Exception {
        // sdk.await returns the code part of the next event of this level, which for these levels
        // is JSON text.
        return new JSONObject(sdk.await(level));
    }

    private void initAndLogin() throws Exception {
        // Only two arguments are passed here, unlike SdkSession.init, which also passes the float
        // button flag.
        call("init", "gk-pay", "secret");
        await("initFinished");
        call("login");
        assertEquals("true", await("Login_CB").getString("success"));
    }

    private JSONObject recharge(Object amount, String mark, String commodity) throws Exception {
        // The "s:" prefix makes Host.parse keep the word as a string; the amount is passed bare so
        // it parses as a number.
        call("recharge", amount, "s:" + mark, "s:" + commodity);
        return await("recharge_CB");
    }

    private static void assertResult(JSONObject cb, boolean success, int code, String msg) throws Exception {
        assertEquals(cb.toString(), String.valueOf(success), cb.getString("success"));
        assertEquals(cb.toString(), "resultCode-" + code, cb.getString("resultMsg"));
        assertEquals(msg, cb.getString("msg"));
    }

    private static String text(String name, Object... fmt) {
        // fmt fills the placeholders of the localized string, e.g. the illegal character in the
        // mark message.
        return Res.getString(Res.string(name), fmt);
    }

    @Test
    public void validOrderEndsUnpaidAndIsRecorded() throws Exception {
        initAndLogin();
        // Nothing marks the order paid, so polling times out: code 1 in the callback and status 1
        // in the history.
        JSONObject cb = recharge(6, "pay-order_1", "gem");

        // channel 54 first; its status parser turns the poll's timeout into code 1
        assertResult(cb, false, 1, text("m4399_ope_pay_status_timeout_details"));
        List<PayServer.Order> posted = PayServer.orders();
        assertEquals(1, posted.size());
        assertEquals("54", posted.get(0).channelId);
        assertEquals(6, posted.get(0).money);
        OrderDbModel[] history = OrderHistory.instance().queryByMark("pay-order_1");
        assertEquals(1, history.length);
        // The history row is linked to the server order through the same payId.
        assertEquals(posted.get(0).payId, history[0].payId);
        assertEquals(1, history[0].status);
        assertEquals("gem", history[0].commodity);
        assertEquals(SdkProvider.instance().getUser().uid, history[0].userId);
    }

    @Test
    public void checksRefuseBadCallsEachWithItsCodeAndText() throws Exception {
        // Checks run in order, init first, then sign-in, then the arguments: before init the code
        // is 49 with fixed English text, and before sign-in it is 7.
        assertResult(recharge(6, "m1", "gem"), false, 49, "Cloud pay failed: SDK had not init!");
        call("init", "gk-pay", "secret");
        await("initFinished");
        assertResult(recharge(6, "m1", "gem"), false, 7, text("m4399_ope_user_invalid"));
        call("login");
        await("Login_CB");

        // Every argument check answers code 5 and stops before posting, which is confirmed by the
        // empty order list below.
        assertResult(recharge(6, "", "gem"), false, 5, text("m4399_ope_pay_error_mark_empty"));
        // A 34-character mark is rejected for length; the next mark is rejected for its '.', which
        // is passed to fill the message.
        assertResult(recharge(6, "m123456789012345678901234567890123", "gem"), false, 5,
                text("m4399_ope_pay_error_mark_length_exceed"));
        assertResult(recharge(6, "m1.2", "gem"), false, 5,
                text("m4399_ope_pay_error_mark_contains_illegal_char", '.'));
        String money = text("m4399_ope_pay_error_money_exceed_limit");
        // 0 and 50001 both get the same limit message.
        assertResult(recharge(0, "m1", "gem"), false, 5, money);
        assertResult(recharge(50001, "m1", "gem"), false, 5, money);
        // A 33-character commodity is rejected for length.
        assertResult(recharge(6, "m1", "g23456789012345678901234567890123"), false, 5,
                text("m4399_ope_pay_error_commodity_length_exceed"));
        assertEquals(0, PayServer.orders().size());

        // PayChecker's own init check, behind OperateGate's: reached by the runtime's call alone
        SdkSession.setInited(false);
        // A one-element array lets the anonymous listener hand its result back to the test.
        final String[] result = new String[1];
        Map<String, String> order = new HashMap<>();
        order.put(Order.KEY_MONEY, "6");
        order.put(Order.KEY_MARK, "m1");
        OperateRuntime.getInstance().recharge(host.activity, order, new OperateCenter.OnRechargeFinishedListener() {
            @Override
            public void onRechargeFinished(boolean success, int resultCode, String msg) {
                result[0] = success + " " + resultCode + " " + msg;
            }
        });
        // Called directly, the runtime reports the missing init with code 5 and the login's
        // not-init text, not code 49.
        assertEquals("false 5 " + text("m4399_login_error_not_init"), result[0]);
    }

    @Test
    public void orderPaidWhilePollingSucceedsAndNotifies() throws Exception {
        initAndLogin();
        // The "+" in the commodity is split for the notification, whose text joins the parts with
        // the localized "and".
        call("recharge", 30, "s:pay-paid", "s:gem+card");
        // The order is marked paid only once it has been posted, so the running poll then finds it
        // paid.
        SdkSession.until(() -> !PayServer.orders().isEmpty());
        PayServer.markPaid("pay-paid");
        assertResult(await("recharge_CB"), true, 0, text("m4399_ope_pay_status_success_details"));

        // A paid order is stored with status 0, and exactly one success notification is posted.
        assertEquals(0, OrderHistory.instance().queryByMark("pay-paid")[0].status);
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals(text("m4399_ope_pay_ntf_content_title_success"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text("m4399_ope_pay_ntf_content_success_text", "gem" + text("m4399_ope_pay_ntf_content_and") + "card"),
                n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void initOperateReachesTheSameFlow() throws Exception {
        final String[] init = new String[1];
        // The SDK is inited through OperateGate with an OperateConfig instead of the extension's
        // init function.
        OperateConfig config = new OperateConfig.Builder(host.activity).setGameKey("gk-pay").build();
        OperateGate.initOperate(host.activity, config, new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                init[0] = code + " " + message;
            }
        });
        // Both the listener's answer and the init flag are awaited, since either can come first.
        SdkSession.until(() -> init[0] != null && InitManager.isInited());
        // String.valueOf keeps the failure message readable when no answer arrived.
        assertTrue(String.valueOf(init[0]), String.valueOf(init[0]).startsWith("0 "));
        call("login");
        assertEquals("true", await("Login_CB").getString("success"));

        assertResult(recharge(6, "pay-op", "gem"), false, 1, text("m4399_ope_pay_status_timeout_details"));
        assertEquals("pay-op", PayServer.orders().get(0).mark);
    }

    @Test
    public void captchaAskedAfterFiveUnpaidOrdersLetsTheOrderThroughOncePassed() throws Exception {
        initAndLogin();
        UserModel user = SdkProvider.instance().getUser();
        // Five unpaid orders are posted directly with the user's uid and token, so the recharge
        // that follows is the user's sixth and must pass a captcha.
        for (int i = 0; i < 5; i++) {
            // five earlier unpaid orders of this user, posted as ChannelPayment posts them
            Request.post().api(ApiUrls.orderApi).body("uid", user.uid).body("token", user.accessToken)
                    .body("game_key", "gk-pay").body("money", "6").body("mark", "pay-old" + i).execute();
        }
        call("recharge", 6, "s:pay-cap", "s:gem");
        OrderCaptcha dialog = null;
        // Polls for up to 10 s, settling the host 50 ms at a time, until the latest dialog is the
        // captcha dialog.
        long end = System.currentTimeMillis() + 10000;
        while (dialog == null && System.currentTimeMillis() < end) {
            host.settle(50);
            if (ShadowDialog.getLatestDialog() instanceof OrderCaptcha) {
                dialog = (OrderCaptcha) ShadowDialog.getLatestDialog();
            }
        }
        assertTrue("no captcha dialog", dialog != null);
        View confirm = dialog.findViewById(Res.id("m4399_id_tv_positive"));
        TextView input = (TextView) dialog.findViewById(Res.id("m4399_ope_pay_captcha_edt"));
        TextView message = (TextView) dialog.findViewById(Res.id("m4399_ope_pay_captcha_message"));
        // The first round enters the wrong code "abcd"; the null round enters the server's real
        // captcha from PayServer.captchaOf.
        for (String code : new String[]{"abcd", null}) {
            end = System.currentTimeMillis() + 10000;
            // Confirm stays disabled until the captcha image has loaded, so each round waits for
            // it first.
            while (!confirm.isEnabled() && System.currentTimeMillis() < end) {
                host.settle(50); // the captcha image is loading
            }
            input.setText(code != null ? code : PayServer.captchaOf(user.uid));
            confirm.performClick();
            if (code != null) {
                // The wait for the error text shares the deadline set for this round.
                while (!"验证码错误".contentEquals(message.getText()) && System.currentTimeMillis() < end) {
                    host.settle(50);
                }
                assertEquals("验证码错误", message.getText().toString());
            }
        }
        // Once the captcha passes, the order continues like any unpaid one and times out with code
        // 1; it is the sixth posted order, index 5.
        assertResult(await("recharge_CB"), false, 1, text("m4399_ope_pay_status_timeout_details"));
        assertEquals("pay-cap", PayServer.orders().get(5).mark);
    }
}
