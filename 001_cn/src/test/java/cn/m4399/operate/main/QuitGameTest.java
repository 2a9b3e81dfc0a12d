/*
 * Exercises the shouldQuitGame host call. It opens a quit dialog at once; the positive button
 * answers the host with shouldQuit_CB True, and the negative button closes the dialog and sends
 * nothing. When BindServer holds an exit popup for the user's uid, a second dialog follows with
 * the server's text and a logout button. A session marked as not inited must open no dialog and
 * send no callback.
 */
package cn.m4399.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.widget.TextView;

import com.adobe.air.host.Host;

import cn.m4399.operate.SdkSession;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import local.server.BindServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuitGameTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    private static String text(Dialog dialog, String id) {
        // Views are found by resource name through Res, so an id missing from the layout makes
        // getText throw a NullPointerException here.
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    /** The quit dialog shouldQuitGame opens at once (the exit popup follows once the server answered). */
    private Dialog quitDialog() throws Exception {
        host.call("shouldQuitGame");
        // The latest dialog is taken straight after the call, which relies on the quit dialog
        // being shown synchronously.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Res.getString(Res.string("m4399_ope_quit_title")), text(dialog, "m4399_id_tv_title"));
        assertEquals(Res.getString(Res.string("m4399_ope_quit_message")), text(dialog, "m4399_component_stub_msg_view"));
        return dialog;
    }

    @Test
    public void quitAnswersTrueAndStayAnswersNothing() throws Exception {
        host = sdk.start(true).host;
        Dialog dialog = quitDialog();
        // Lets the server request that follows the dialog finish before the button is pressed.
        host.settle(300);
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals("True", sdk.await("shouldQuit_CB"));
        assertFalse(dialog.isShowing());

        dialog = quitDialog();
        // Event count before the click; choosing to stay must add no event to the host.
        int seen = host.events.size();
        dialog.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        host.settle(200);
        assertFalse(dialog.isShowing());
        assertEquals(seen, host.events.size());
    }

    @Test
    public void theServersExitPopupShowsItsButtonAndLogsOut() throws Exception {
        host = sdk.start(true).host;
        BindServer.exitPopups.put(SdkProvider.instance().user().uid, "今日活动还没领取");
        Dialog quit = quitDialog();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Polls at most 50 rounds of 100 ms, about five seconds of settling, until some dialog
        // other than the quit dialog is the latest.
        for (int i = 0; i < 50 && popup == quit; i++) {
            host.settle(100);
            popup = ShadowDialog.getLatestDialog();
        }
        assertNotSame(quit, popup);
        assertEquals("今日活动还没领取", text(popup, "m4399_component_stub_msg_view"));
        assertEquals("退出登录", text(popup, "m4399_id_tv_positive"));

        popup.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // Logging out from the popup reports fromUserCenter False and leaves no valid user.
        assertEquals("fromUserCenter:False", sdk.await("accountLogout"));
        assertFalse(popup.isShowing());
        assertFalse(SdkProvider.instance().isUserValid());
        // exitPopups is static and shared by every test that uses BindServer, so the entry is
        // dropped here.
        BindServer.exitPopups.clear();
    }

    @Test
    public void notInitedShowsNoDialog() throws Exception {
        host = sdk.start(false).host;
        // Cleared after start, so the inited check is the only thing that can stop the call.
        SdkSession.setInited(false);
        Dialog before = ShadowDialog.getLatestDialog();
        host.call("shouldQuitGame");
        host.settle(200);
        // The same latest dialog as before the call means that no dialog was shown.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(host.events.toString().contains("shouldQuit_CB"));
    }
}
