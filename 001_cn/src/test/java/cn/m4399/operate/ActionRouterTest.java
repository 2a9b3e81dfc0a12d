/*
 * Checks how OperateGate routes action keys. requestAction asks the server about a key and answers
 * 0 or 3, then handleIntentResult runs it. Result codes seen here: 31 for an app or box launch, 32
 * for an SDK page, 33 for an outer link, 34 for a download, 35 for a popup, 36 for a toast or
 * fallback, and 37 for an unknown key. Each test also checks the started intent, toast or dialog,
 * and the numbered event reported to the server.
 */
package cn.m4399.operate;

import static cn.m4399.operate.SdkSession.take;
import static cn.m4399.operate.SdkSession.serverEvent;
import static cn.m4399.operate.SdkSession.install;
import static cn.m4399.operate.SdkSession.installBox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import com.adobe.air.host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ActionRouterTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = sdk.start(true).host;
    }

    /** requestAction(key) and, once the server has answered, handleIntentResult(key). */
    private int act(String key) throws Exception {
        // handleIntentResult runs only after the server's answer for the same key came back as 0.
        assertEquals(Integer.valueOf(0), request(key));
        return OperateGate.handleIntentResult(key, new Intent());
    }

    private Integer request(String key) throws Exception {
        // The listener may answer on another thread. A one-slot queue hands its code to take,
        // which waits for it.
        final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        OperateGate.requestAction(key, new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                codes.add(code);
            }
        });
        return take(codes);
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void appAndBoxActionsLaunchTheirIntents() throws Exception {
        // This registers a partner package that handles ACTION_VIEW for the scheme "partner", so
        // the app key can resolve.
        install("com.example.partner", "1.0", Intent.ACTION_VIEW, "partner");
        assertEquals(Integer.valueOf(0), request("app:com.example.partner"));
        // the game's intent carries its task data to the app
        assertEquals(31, OperateGate.handleIntentResult("app:com.example.partner", new Intent().putExtra("task", "t1")));
        Intent app = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("t1", app.getStringExtra("task"));
        assertEquals("com.example.partner", app.getPackage());
        // The data URI is built from the partner scheme plus the whole key as the key parameter.
        assertEquals("partner://open?key=app:com.example.partner", app.getDataString());
        // The trace is the key with its colon and dots turned into underscores, after "action_":
        // app:com.example.partner gives action_app_com_example_partner.
        assertEquals("action_app_com_example_partner", app.getStringExtra("intent_external_trace"));
        assertNotNull(serverEvent(45));
        assertEquals(Res.getString(Res.string("m4399_ope_action_report_box")),
                new JSONObject(serverEvent(199).getString("data")).getString("type"));

        installBox("9.1.0");
        assertEquals(31, act("box:9.1.0"));
        Intent box = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(GameBoxBuilder.ACTION_ROUTER, box.getAction());
        assertEquals(cn.m4399.operate.provider.SdkProvider.instance().getUser().uid, box.getStringExtra("uid"));
    }

    @Test
    public void unsupportedIntentAndOldBoxFallBack() throws Exception {
        // The text after ">" is the fallback. No app matches, so the toast "no app" shows and the
        // result is 36.
        assertEquals(36, act("app:com.example.none>toast:no app"));
        assertEquals("no app", ShadowToast.getTextOfLatestToast());
        installBox("9.1.0");
        // The box key asks for 10.0.0 but 9.1.0 is installed, so the fallback toast runs and
        // nothing is launched.
        assertEquals(36, act("box:10.0.0>toast:old box"));
        assertEquals("old box", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void pageActionsOpenTheirPages() throws Exception {
        // A browser for https must be installed for the sdk: page to open as an external intent.
        install("com.example.browser", "1.0", Intent.ACTION_VIEW, "https");
        assertEquals(32, act("sdk:activity"));
        assertTrue(shadowOf(host.activity).getNextStartedActivity().getDataString()
                .startsWith("https://m.api.example/page/activity.html"));
        // inner_link pages open inside OperateActivity instead of a browser.
        assertEquals(32, act("inner_link:landscape"));
        assertEquals(OperateActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(serverEvent(46));
        assertEquals(33, act("outer_link:news"));
        Intent outer = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outer.getAction());
        assertEquals("https://www.example/news", outer.getDataString());
        assertNotNull(serverEvent(47));
    }

    @Test
    public void promptActionsShowToastPopupAndDownload() throws Exception {
        assertEquals(36, act("toast:Hello"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertNotNull(serverEvent(50));
        assertEquals(35, act("popup:Notice"));
        assertEquals("Notice", text(ShadowDialog.getLatestDialog(), "m4399_component_stub_msg_view"));
        assertNotNull(serverEvent(49));
        assertEquals(34, act("download:com.example.partner"));
        // The download dialog appears only later, so the host settles for 200 ms before reading
        // it.
        host.settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否下载 com.example.partner？", text(dialog, "m4399_component_stub_msg_view"));
        assertNotNull(serverEvent(48));
    }

    @Test
    public void downloadByMd5IsResolvedToTheBoxApk() throws Exception {
        // A 32-character hex argument is taken as an md5 and resolved to the box's apk. The
        // resulting dialog is a BoxDownloadDialog, and until polls for it.
        assertEquals(34, act("download:0123456789abcdef0123456789ABCDEF"));
        SdkSession.until(() -> ShadowDialog.getLatestDialog() instanceof BoxDownloadDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing the negative button reports event 197, carrying the trace built from the key.
        dialog.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        assertEquals("action_download_0123456789abcdef0123456789ABCDEF",
                new JSONObject(serverEvent(197).getString("data")).getString("intent_external_trace"));
    }

    @Test
    public void unknownKeyFailsAndResumesNothing() throws Exception {
        // The server refuses an unknown key with 3, and running it anyway gives 37 even with a
        // null intent.
        assertEquals(Integer.valueOf(3), request("nothing"));
        assertEquals(37, OperateGate.handleIntentResult("nothing", null));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        // EventBuilder's named events (here the DLL load after init) reach the same endpoint
        assertTrue(new JSONObject(serverEvent("operate.dll").getString("data")).has("track_id"));
    }
}
