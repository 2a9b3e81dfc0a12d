/*
 * Tests the floating ball shown over the game after init and login. The ball is looked up among
 * the views held by the shadowed window manager, and touch sequences are sent straight to its
 * onTouchEvent. The cases are opening the user center from the ball, no ball when init turns the
 * float button off, hiding by a drop on the close area, snapping to the edge after other drops,
 * removing the close area on pause, and hiding through OperateGate.
 */
package cn.m4399.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateGate;
import cn.m4399.operate.SdkSession;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FabTest {
    @Rule
    public final SdkSession sdk = new SdkSession();

    private FloatBall ball() {
        return window(FloatBall.class);
    }

    private <T extends View> T window(Class<T> type) {
        // Returns the first attached window view of the type, or null when there is none; the ball
        // and the close area are separate windows.
        ShadowWindowManagerImpl wm = Shadow.extract(sdk.host.activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    @Test
    public void ballAfterInitAndLoginOpensUserCenter() throws Exception {
        sdk.open().init("gk1", true).login();
        FloatBall ball = ball();
        assertNotNull(ball);
        assertTrue(SdkProvider.getInstance().getFab().isBallShown());
        assertEquals(0, ball.getBallX()); // PopWinPosition.POS_LEFT

        ball.performClick();
        sdk.host.settle(100);
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) { // the coupon and comment popups come too
            dialog = d instanceof UserCenterDialog && d.isShowing() ? d : dialog;
        }
        assertNotNull(dialog);
        assertFalse(SdkProvider.getInstance().getFab().isBallShown()); // hidden while the user center shows

        // the close strip's broadcast reaches the dialog's receiver; the ball comes back
        TextView close = (TextView) dialog.findViewById(cn.m4399.operate.support.Res.id("m4399_ope_id_iv_close"));
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        sdk.host.settle(100);
        assertFalse(dialog.isShowing());
        assertTrue(SdkProvider.getInstance().getFab().isBallShown());
    }

    @Test
    public void noBallWithoutFloatButton() throws Exception {
        sdk.open().init("gk1", false).login();
        assertNull(ball());
    }

    @Test
    public void dropOnCloseAreaHidesBall() throws Exception {
        sdk.open().init("gk1", true).login();
        FloatBall ball = ball();
        Pair<Integer, Integer> screen = FabWindow.getScreenSize(sdk.host.activity);
        // Touching 10 px inside the ball's top-left corner keeps the down event on the ball.
        int x0 = ball.getBallX() + 10, y0 = ball.getBallY() + 10;
        touch(ball, MotionEvent.ACTION_DOWN, x0, y0);
        touch(ball, MotionEvent.ACTION_MOVE, x0 + 40, y0 + 40); // the close area shows
        sdk.host.settle(100);
        // The drop point is the horizontal middle of the screen, 60 dp above the bottom, where the
        // close area sits.
        int x = screen.first / 2, y = screen.second - dp(60);
        touch(ball, MotionEvent.ACTION_MOVE, x, y);
        touch(ball, MotionEvent.ACTION_UP, x, y);
        // Dropping there turns the ball off in FabPrefs and removes its window.
        assertFalse(FabPrefs.isAvailable());
        assertNull(ball());
    }

    @Test
    public void closeAreaLeavesTheWindowsOnPauseAfterAResize() throws Exception {
        sdk.open().init("gk1", true).login();
        FloatBall ball = ball();
        int x0 = ball.getBallX() + 10, y0 = ball.getBallY() + 10;
        touch(ball, MotionEvent.ACTION_DOWN, x0, y0);
        touch(ball, MotionEvent.ACTION_MOVE, x0 + 40, y0 + 40); // the close area's window is added
        FabCloseArea area = window(FabCloseArea.class);
        assertNotNull(area);
        area.setScreenSize(720, 1280); // as the controller's onResize does
        // Pausing the activity must remove the close area window even after its size was changed.
        sdk.host.controller.pause();
        assertNull(window(FabCloseArea.class));
    }

    @Test
    public void dropElsewhereKeepsBallAtEdge() throws Exception {
        sdk.open().init("gk1", true).login();
        FloatBall ball = ball();
        Pair<Integer, Integer> screen = FabWindow.getScreenSize(sdk.host.activity);
        // The drag starts at the left edge and is released 40 px from the right edge, so the ball
        // snaps to x = screen width minus the ball's size.
        touch(ball, MotionEvent.ACTION_DOWN, 10, screen.second / 2);
        touch(ball, MotionEvent.ACTION_MOVE, screen.first - 40, screen.second / 3);
        touch(ball, MotionEvent.ACTION_UP, screen.first - 40, screen.second / 3);
        assertTrue(FabPrefs.isAvailable());
        assertEquals(screen.first - ball.style.dimens.size, ball.getBallX()); // snapped to the right edge
        assertTrue(SdkProvider.getInstance().getFab().isBallShown());
    }

    @Test
    public void hideAccountWindowHidesBall() throws Exception {
        sdk.open().init("gk1", true).login();
        assertNotNull(ball());
        OperateGate.hideAccountWindow();
        // The main looper must be idled before the ball window is gone, so the hide runs there and
        // not within the call.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ball());
        assertFalse(SdkProvider.getInstance().getFab().isBallShown());
    }

    private int dp(int dp) {
        // Converts dp to pixels with the display density and truncates; at density 1.5, 60 dp
        // gives 90 px.
        return (int) (dp * sdk.host.activity.getResources().getDisplayMetrics().density);
    }

    private static void touch(View v, int action, int x, int y) {
        // Builds a single-pointer event at (x, y) with down time and event time both now, calls
        // onTouchEvent directly without window dispatch, then recycles the event.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }
}
