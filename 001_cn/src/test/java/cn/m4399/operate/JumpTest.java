/*
 * Drives the SDK's jump-out and share entry points on a started, signed-in session and checks what
 * leaves the activity and what comes back. Each jump test registers a fake target app with
 * SdkSession.install and calls an OperateGate method. It then inspects the next started intent and
 * simulates the player leaving and returning through the activity controller, after which the
 * listener's result lands in the shared queue. Reports that reach the server are read with
 * serverEvent(203), whose data field is itself a JSON string and so is parsed a second time.
 */
package cn.m4399.operate;

import static cn.m4399.operate.SdkSession.take;
import static cn.m4399.operate.SdkSession.serverEvent;
import static cn.m4399.operate.SdkSession.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import com.adobe.air.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** startWeibo, startWechat (JumpWatcher's result when the player comes back) and showShareDialog. */
@RunWith(RobolectricTestRunner.class)
public class JumpTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // sdk.start(true) also signs in, so every jump here runs as a logged-in user; the host
        // gives access to the activity and its lifecycle controller.
        host = sdk.start(true).host;
    }

    /**
     * Capacity 4: add throws IllegalStateException if a fifth result arrives before any is taken,
     * so an unexpected flood of results fails inside onResult.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private final OpeResultListener listener = new OpeResultListener() {
        @Override
        public void onResult(int code, String message) {
            // Code and message are joined into one string so a test compares a single value, e.g.
            // "3 wechat not installed".
            results.add(code + " " + message);
        }
    };

    /**
     * The result is reported only after this full pause, stop, restart and resume cycle; before it
     * the queue stays empty, as checked in the weibo test.
     */
    private void leaveAndComeBack() throws Exception {
        host.controller.pause().stop();
        host.controller.restart().resume();
    }

    @Test
    public void weiboOpensTheUserPageAndReportsTheReturn() throws Exception {
        install("com.sina.weibo", "1.0", Intent.ACTION_VIEW, "sinaweibo");
        OperateGate.startWeibo(host.activity, "12345", listener);
        // install registered a VIEW filter for this scheme, so the uid travels inside the data URI
        // rather than as an extra.
        assertEquals("sinaweibo://userinfo?uid=12345", shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertTrue(results.isEmpty());
        leaveAndComeBack();
        String weibo = Res.getString(Res.string("m4399_ope_action_name_weibo"));
        // The expected message is the jump-back format string filled with the localized action
        // name.
        assertEquals("0 " + Res.getString(Res.string("m4399_ope_action_jump_back"), weibo), take(results));
        assertEquals(weibo, new JSONObject(serverEvent(203).getString("data")).getString("jumpPlatform"));
    }

    @Test
    public void wechatCopiesTheNameThenOpens() throws Exception {
        install("com.tencent.mm", "1.0", Intent.ACTION_MAIN, null);
        OperateGate.startWechat(host.activity, "gamer01", listener);
        ClipboardManager cm = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("gamer01", cm.getText().toString());
        // The name is copied and a toast shown first, but nothing has started yet; the launcher
        // activity is started only after a delay.
        assertEquals(Res.getString(Res.string("m4399_ope_action_toast_copy_search")), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        // Advancing the main looper by 1000 ms of virtual time releases the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        leaveAndComeBack();
        assertTrue(take(results).startsWith("0 "));
    }

    @Test
    public void missingAppsToastAndFail() throws Exception {
        // Nothing is installed in this test, so both calls fail at once with code 3 and an install
        // toast.
        OperateGate.startWeibo(host.activity, "12345", listener);
        assertEquals(Res.getString(Res.string("m4399_ope_action_toast_weibo_install")), ShadowToast.getTextOfLatestToast());
        assertEquals("3 weibo client not installed", take(results));
        OperateGate.startWechat(host.activity, "gamer01", listener);
        assertEquals(Res.getString(Res.string("m4399_ope_action_toast_wechat_install")), ShadowToast.getTextOfLatestToast());
        assertEquals("3 wechat not installed", take(results));
        // serverEvent returns the first 203 report received, here the failed attempt.
        assertEquals("failed", new JSONObject(serverEvent(203).getString("data")).getString("jumpResult"));
    }

    @Test
    public void shareOpensTheChooserWithTheGame() throws Exception {
        OperateGate.showShareDialog(host.activity);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text embeds the app label exactly as the package manager loads it.
        CharSequence game = host.activity.getApplicationInfo().loadLabel(host.activity.getPackageManager());
        assertEquals(Res.getString(Res.string("m4399_ope_share_text"), game), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
