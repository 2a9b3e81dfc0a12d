/*
 * Checks the box entry points of OperateGate. With the box installed, every entry starts the
 * router intent to the box package, with a routerUrl and config values as extras. Without the box,
 * a download dialog is shown and the choice is reported. Config without games or forum gives
 * toasts, the version check compares numerically, and an uninitialised SDK opens nothing.
 */
package cn.m4399.operate;

import static cn.m4399.operate.SdkSession.take;
import static cn.m4399.operate.SdkSession.serverEvent;
import static cn.m4399.operate.SdkSession.installBox;
import static cn.m4399.operate.SdkSession.setInited;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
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
public class GameBoxTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = sdk.start(true).host;
    }

    /**
     * This takes the next started intent, which must be the router action aimed at the box
     * package, and returns its extras. If no intent was started, it fails on null.
     */
    private Bundle sent() {
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(GameBoxBuilder.ACTION_ROUTER, intent.getAction());
        assertEquals(GameBoxBuilder.PACKAGE, intent.getPackage());
        return intent.getExtras();
    }

    @Test
    public void installedBoxGetsTheRouterIntentOfEachEntry() {
        installBox("9.1.0");
        SdkProvider sp = SdkProvider.instance();
        OperateGate.showGameBox(host.activity);
        Bundle home = sent();
        assertEquals("gamedetail/activity", home.getString("routerUrl"));
        assertEquals(sp.getUser().uid, home.getString("uid"));
        assertEquals(sp.getUser().accessToken, home.getString("access_token"));
        assertEquals(sp.getConfig().game.id, home.getString("game_id"));
        assertEquals(Res.getString(Res.string("m4399_ope_game_box_from_out")), home.getString("intent_external_trace"));

        OperateGate.showGameBoxDefault(host.activity);
        // The -1 default tells a missing tab apart from tab 0, which the default entry sends.
        assertEquals(0, sent().getInt(GameBoxBuilder.KEY_TAB, -1));
        OperateGate.showGameBoxForum(host.activity);
        assertEquals("gamehub/forum", sent().getString("routerUrl"));
        OperateGate.showGameBoxWithLink(host.activity);
        Bundle link = sent();
        assertEquals("webview", link.getString("routerUrl"));
        // The link entry opens a webview route on the forum link from the config.
        assertEquals(sp.getConfig().gameBoxInfo.forumLink, link.getString("url"));
        OperateGate.openGameBox(host.activity);
        assertEquals("gamedetail/activity", sent().getString("routerUrl"));
        OperateGate.showGameBoxByTag(host.activity);
        assertEquals("gamedetail/tag", sent().getString("routerUrl"));
        OperateGate.openGameBoxWithTab(host.activity, 2, "video");
        Bundle tab = sent();
        assertEquals(2, tab.getInt(GameBoxBuilder.KEY_TAB));
        assertEquals("video", tab.getString("tab_name"));
        OperateGate.openGameBoxWithExtra(host.activity, 7);
        Bundle extra = sent();
        assertEquals("gamehub/forum", extra.getString("routerUrl"));
        // Besides the forum route, the extra entry carries the caller's int and the config's tab
        // name.
        assertEquals(7, extra.getInt("forum_extra"));
        assertEquals(sp.getConfig().gameBoxInfo.tabName, extra.getString("tab_name"));
    }

    @Test
    public void missingBoxOffersTheDownloadAndReportsTheChoice() throws Exception {
        // Without the box installed nothing is started, and a download dialog is shown after
        // settling.
        OperateGate.showGameBox(host.activity);
        host.settle(300);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        Dialog dialog = null;
        // Other dialogs may show after login, so the loop keeps the last BoxDownloadDialog among
        // those shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) { // the coupon popups after login may come later
            dialog = d instanceof BoxDownloadDialog ? d : dialog;
        }
        assertTrue(dialog instanceof BoxDownloadDialog);
        assertEquals("下载游戏盒", text(dialog, "m4399_id_tv_title"));
        // The positive button closes the dialog and reports event 196 with the outside-entry
        // trace.
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertFalse(dialog.isShowing());
        JSONObject click = serverEvent(196);
        assertNotNull(click);
        assertEquals(Res.getString(Res.string("m4399_ope_game_box_from_out")),
                new JSONObject(click.getString("data")).getString("intent_external_trace"));
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void configWithoutGamesOrForumToasts() throws Exception {
        installBox("9.1.0");
        SdkConfig.GameBoxInfo info = SdkProvider.instance().getConfig().gameBoxInfo;
        // The shared config object is changed in place. With gameCount 0 the home entry gives the
        // empty toast, and with hasForum false both forum entries give the no-forum toast.
        info.gameCount = 0;
        info.hasForum = false;
        OperateGate.showGameBox(host.activity);
        assertEquals(Res.getString(Res.string("m4399_ope_main_empty_no_inited")), ShadowToast.getTextOfLatestToast());
        // Resetting toasts ensures that each assertion reads the toast of the call just made.
        ShadowToast.reset();
        OperateGate.showGameBoxForum(host.activity);
        assertEquals(Res.getString(Res.string("m4399_ope_main_game_have_no_forum")), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        OperateGate.openGameBoxWithExtra(host.activity, 1);
        assertEquals(Res.getString(Res.string("m4399_ope_main_game_have_no_forum")), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void versionCheckComparesNumbers() throws Exception {
        final BlockingQueue<AlResult<GameBoxVersionChecker.VersionInfo>> results = new ArrayBlockingQueue<>(2);
        AlListener<GameBoxVersionChecker.VersionInfo> l = new AlListener<GameBoxVersionChecker.VersionInfo>() {
            @Override
            public void onFinished(AlResult<GameBoxVersionChecker.VersionInfo> result) {
                results.add(result);
            }
        };
        // As strings, "6.10.0" would sort below "6.6.9". The check accepts 6.10.0 and refuses
        // 6.6.9, so each part is compared as a number.
        installBox("6.10.0");
        GameBoxVersionChecker.check(l);
        AlResult<GameBoxVersionChecker.VersionInfo> ok = take(results);
        assertTrue(ok.success());
        installBox("6.6.9");
        GameBoxVersionChecker.check(l);
        AlResult<GameBoxVersionChecker.VersionInfo> old = take(results);
        assertFalse(old.success());
        assertEquals("视频时长需不少于5秒", old.message());
    }

    @Test
    public void notInitialisedOpensNothing() throws Exception {
        installBox("9.1.0");
        // With the SDK uninitialised, no entry starts an intent, no listener is called, and no new
        // dialog appears.
        setInited(false);
        final int[] called = {0};
        Dialog before = ShadowDialog.getLatestDialog();
        OperateGate.showGameBox(host.activity);
        OperateGate.showGameBoxForum(host.activity);
        OperateGate.openGameBoxWithTab(host.activity, 1, "x");
        OperateGate.requestAction("toast:hi", new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                called[0]++;
            }
        });
        host.settle(300);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertEquals(0, called[0]);
        // The latest dialog is still the one from before the calls, so none was shown.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
