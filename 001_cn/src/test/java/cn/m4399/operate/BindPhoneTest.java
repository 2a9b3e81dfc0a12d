/*
 * Covers the bind-phone flow. bindPhone opens a web page in OperateActivity; the test posts the
 * number to the bind endpoint as the page's script would and hands the answer to the fragment. It
 * then checks the BindPhone_CB and CheckBindPhoneState_CB events, a cancel by back press, and that
 * nothing opens or answers without a user or without init. Numbers come back masked, with the
 * middle four digits as asterisks.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.adobe.air.host.Host;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import local.server.BindServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    /** The bind page opened by bindPhone, in its own activity. */
    private ActivityController<OperateActivity> openBindPage() throws Exception {
        // bindPhone only starts the activity. The started intent is then replayed in a controller
        // of its own, so the page's lifecycle can be driven by hand.
        host.call("bindPhone");
        host.settle(50);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OperateActivity.class, intent).setup();
    }

    private static BindPhoneFragment fragment(ActivityController<OperateActivity> page) {
        // The fragment sits in the content view of its activity.
        return (BindPhoneFragment) page.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the page's script posts when the player enters a number. */
    private static JSONObject postBind(String uid, String phone) throws Exception {
        // The body is form-encoded as "uid=...&phone=...".
        HttpURLConnection c = (HttpURLConnection) new URL("https://m.api.example/bindphone/bind").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("uid=" + uid + "&phone=" + phone).getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the scanner return the whole response as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @Test
    public void bindThroughThePageTurnsTheStateToBound() throws Exception {
        host = sdk.start(true).host;
        String uid = SdkProvider.instance().user().uid;
        // Removing this uid from the server's phone map makes the check start from "not bound"
        // (resultCode 2).
        BindServer.phones.remove(uid);
        host.call("checkBindPhoneState");
        assertEquals("{\"resultCode\":2,\"msg\":\"not bound\"}", sdk.await("CheckBindPhoneState_CB"));

        ActivityController<OperateActivity> page = openBindPage();
        WebView web = page.get().findViewById(Res.id("m4399_native_webview"));
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/bindphone/index.html", url.getPath());
        assertEquals(uid, url.getQueryParameter("uid"));
        assertEquals(SdkProvider.instance().user().state, url.getQueryParameter("state"));

        JSONObject bound = postBind(uid, "13812345678");
        assertEquals(200, bound.getInt("code"));
        // the page's script hands the server's answer to the bridge bindPhoneCallback
        fragment(page).onResult(1, bound.getJSONObject("result").getString("phone"));
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        // The number 13812345678 keeps its first three and last four digits: 138****5678.
        assertEquals("{\"resultCode\":0,\"msg\":\"138****5678\"}", sdk.await("BindPhone_CB"));

        host.call("checkBindPhoneState");
        assertEquals("{\"resultCode\":1,\"msg\":\"138****5678\"}", sdk.await("CheckBindPhoneState_CB"));
    }

    @Test
    public void closingThePageWithoutAResultIsACancel() throws Exception {
        host = sdk.start(true).host;
        ActivityController<OperateActivity> page = openBindPage();
        // Leaving with back and no result reports resultCode 1 with the cancel string.
        page.get().onBackPressed();
        page.pause().stop().destroy();
        assertEquals("{\"resultCode\":1,\"msg\":\"" + Res.getString(Res.string("m4399_ope_bind_phone_cancel_bind")) + "\"}",
                sdk.await("BindPhone_CB"));
    }

    @Test
    public void noUserOrNoInitOpensNothingAndAnswersNothing() throws Exception {
        // With no user logged in, neither call opens a page or sends an event. The same holds
        // below for a user on an uninitialised SDK.
        host = sdk.start(false).host;
        host.call("bindPhone");
        host.call("checkBindPhoneState");
        host.settle(300);
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        sdk.login();
        SdkSession.setInited(false);
        host.call("bindPhone");
        host.call("checkBindPhoneState");
        host.settle(300);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        // The contains check also covers CheckBindPhoneState, whose event name includes
        // "BindPhone".
        assertFalse(host.events.toString(), host.events.toString().contains("BindPhone"));
    }
}
