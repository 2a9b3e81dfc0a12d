/*
 * Checks how the user center dialog lays out its page under notch compatibility. setUp inits with
 * the float button on and signs in, which runs the SDK's notch check. Each test then opens the
 * user center, lets the looper settle for 100 ms and reads the top margin of the page container.
 * NotchScreenHelper.setOverrideCompat is static, so tearDown turns it off before the next test
 * runs.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.m4399.operate.support.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotchTest {
    @Rule
    public final SdkSession sdk = new SdkSession();

    @Before
    public void setUp() throws Exception {
        sdk.open().init("gk1", true).login();
    }

    @After
    public void tearDown() {
        NotchScreenHelper.setOverrideCompat(false);
    }

    /** The user center's page view's top margin, and the dialog. */
    private Dialog userCenter() throws Exception {
        OperateGate.showUserCenter(sdk.host.activity);
        // Settling gives the dialog time to be shown, so getLatestDialog returns the user center
        // and not an earlier popup.
        sdk.host.settle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static int topMargin(Dialog d) {
        View page = d.findViewById(Res.id("m4399_webview_parent"));
        // The cast holds only while the container's parent gives it MarginLayoutParams.
        return ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).topMargin;
    }

    @Test
    public void notchMarginOnUserCenterPage() throws Exception {
        // the login's notch check turned compat on (the game window lays out into the cutout by default)
        assertTrue(OperateCenter.getInstance().getConfig().compatNotch());
        // With the override on, the margin must equal the status bar height and the window must
        // use short-edges cutout mode.
        NotchScreenHelper.setOverrideCompat(true);
        Dialog d = userCenter();
        int statusBar = NotchScreenHelper.getStatusBarHeight(sdk.host.activity);
        // A zero height would let a missing margin pass the equality below, so it is ruled out
        // first.
        assertTrue(statusBar > 0);
        assertEquals(statusBar, topMargin(d));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                d.getWindow().getAttributes().layoutInDisplayCutoutMode);
        d.dismiss();
    }

    @Test
    public void noMarginWithoutDetectedNotch() throws Exception {
        Dialog d = userCenter(); // compat on, but the screen reported no cutout
        // A notch width of 0 is what keeps the margin at 0 even with compat on.
        assertEquals(0, NotchScreenHelper.getNotchWidth());
        assertEquals(0, topMargin(d));
        d.dismiss();
    }
}
