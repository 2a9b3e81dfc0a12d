package cn.m4399.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.widget.TextView;

import com.adobe.air.host.Host;

import cn.m4399.operate.SdkStart;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import local.server.BindServer;
import local.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuitGameTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        LocalServer.stop();
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    /** The quit dialog shouldQuitGame opens at once (the exit popup follows once the server answered). */
    private Dialog quitDialog() throws Exception {
        host.call("shouldQuitGame");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Res.getString(Res.string("m4399_ope_quit_title")), text(dialog, "m4399_id_tv_title"));
        assertEquals(Res.getString(Res.string("m4399_ope_quit_message")), text(dialog, "m4399_component_stub_msg_view"));
        return dialog;
    }

    @Test
    public void quitAnswersTrueAndStayAnswersNothing() throws Exception {
        host = SdkStart.start(true);
        Dialog dialog = quitDialog();
        host.settle(300);
        int seen = host.events.size();
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals("True", SdkStart.await(host, "shouldQuit_CB", seen));
        assertFalse(dialog.isShowing());

        dialog = quitDialog();
        seen = host.events.size();
        dialog.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        host.settle(200);
        assertFalse(dialog.isShowing());
        assertEquals(seen, host.events.size());
    }

    @Test
    public void theServersExitPopupShowsItsButtonAndLogsOut() throws Exception {
        host = SdkStart.start(true);
        BindServer.exitPopups.put(SdkProvider.instance().user().uid, "今日活动还没领取");
        Dialog quit = quitDialog();
        Dialog popup = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 50 && popup == quit; i++) {
            host.settle(100);
            popup = ShadowDialog.getLatestDialog();
        }
        assertNotSame(quit, popup);
        assertEquals("今日活动还没领取", text(popup, "m4399_component_stub_msg_view"));
        assertEquals("退出登录", text(popup, "m4399_id_tv_positive"));

        int seen = host.events.size();
        popup.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals("fromUserCenter:False", SdkStart.await(host, "accountLogout", seen));
        assertFalse(popup.isShowing());
        assertFalse(SdkProvider.instance().isUserValid());
        BindServer.exitPopups.clear();
    }

    @Test
    public void notInitedShowsNoDialog() throws Exception {
        host = SdkStart.start(false);
        SdkStart.notInited();
        Dialog before = ShadowDialog.getLatestDialog();
        host.call("shouldQuitGame");
        host.settle(200);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(host.events.toString().contains("shouldQuit_CB"));
    }
}
