/*
 * Drives the rating prompt CommentDialog after a logged-in start. The prompt appears once a 3 s
 * cycle from the server has passed; its later button starts the cycle again, its never button
 * stops it, and logout cancels it. Its top button goes through OperateActivity to the game box
 * when a new enough box is installed. The box's result is then checked with CouponServer, which
 * shows a toast and closes the prompt only once the user's state is marked as commented.
 */
package cn.m4399.operate.main.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.operate.OperateGate;
import cn.m4399.operate.SdkSession;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import local.server.CouponServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    @Rule
    public final SdkSession sdk = new SdkSession();

    @Before
    public void setUp() throws Exception {
        // A logged-in start, which is what the prompt's scheduling follows from in these tests.
        sdk.start(true);
    }

    /** Lets the prompt's cycle (3 s from the server) run out, then the check it makes. */
    private CommentDialog afterCycle() throws Exception {
        // Advancing the main looper's clock runs the delayed prompt check; settling then lets the
        // request that the check makes come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sdk.host.settle(300);
        CommentDialog found = null;
        // getShownDialogs also keeps dismissed dialogs, so only a CommentDialog that is still
        // showing counts; the last such dialog wins, and null means no prompt.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CommentDialog && d.isShowing()) {
                found = (CommentDialog) d;
            }
        }
        return found;
    }

    private void press(Dialog d, String id) throws Exception {
        d.findViewById(Res.id(id)).performClick();
        // Settling after the click lets any work that the button posts run before the test looks.
        sdk.host.settle(100);
    }

    @Test
    public void promptAfterLoginAndItsButtonsAct() throws Exception {
        CommentDialog dialog = afterCycle();
        assertNotNull(dialog);
        assertEquals("Rate now", ((TextView) dialog.findViewById(Res.id("m4399_ope_id_btn_top"))).getText().toString());
        press(dialog, "m4399_ope_id_btn_positive"); // later: asked again after the cycle
        assertFalse(dialog.isShowing());
        dialog = afterCycle();
        assertNotNull(dialog);
        press(dialog, "m4399_ope_id_btn_negative"); // don't ask again (today)
        assertFalse(dialog.isShowing());
        // A direct check after the never button must not bring the prompt back either.
        SdkProvider.instance().commentController.checkAndPrompt();
        sdk.host.settle(300);
        assertNull(afterCycle());
    }

    @Test
    public void logoutDropsTheScheduledPrompt() throws Exception {
        // Logout comes right after start, before the cycle runs out.
        OperateGate.logout();
        assertNull(afterCycle());
    }

    @Test
    public void rateInGameBoxAsksTheServer() throws Exception {
        CommentDialog dialog = afterCycle();
        Activity game = sdk.host.activity;

        // no game box: the fragment closes and offers to install it
        press(dialog, "m4399_ope_id_btn_top");
        // With no box installed, the top button starts OperateActivity, which finishes as soon as
        // it is set up and leaves the prompt open.
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(OperateActivity.class, open).setup().get().isFinishing());
        assertTrue(dialog.isShowing());

        // a game box 10.0.1 (above 6.7.0.0 as numbers): its result is checked with the server
        SdkSession.installBox("10.0.1");
        // The same intent is built again now that a box is installed, and this time the activity
        // routes to the box.
        Activity host = Robolectric.buildActivity(OperateActivity.class, open).setup().get();
        Intent toBox = shadowOf(host).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", toBox.getAction());

        // A RESULT_OK from the box makes the SDK ask the server; with no rating recorded it shows
        // a toast and keeps the prompt open.
        shadowOf(host).receiveResult(toBox, Activity.RESULT_OK, null);
        sdk.host.settle(300);
        assertEquals("No rating found yet", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Marks the current user's state as commented on the server, so the next check finds the
        // rating.
        CouponServer.markCommented(SdkProvider.instance().user().state);
        host = Robolectric.buildActivity(OperateActivity.class, open).setup().get();
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK, null);
        sdk.host.settle(300);
        assertEquals("Thanks for rating", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }
}
