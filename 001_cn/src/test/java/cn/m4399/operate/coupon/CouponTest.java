/*
 * Tests the coupon popups that the server chains after sign-in. Each popup is found among the
 * shown dialogs, its button is pressed, and the next popup in the chain is read. setUp signs in
 * and waits for the first popup, so every test starts with one showing. tearDown clears the result
 * listener that the game-mall test installs through OperateGate, so it does not reach later tests.
 */
package cn.m4399.operate.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateGate;
import cn.m4399.operate.SdkSession;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    @Rule
    public final SdkSession sdk = new SdkSession();

    @Before
    public void setUp() throws Exception {
        sdk.start(true);
        SdkSession.until(() -> popup() != null);
    }

    @After
    public void tearDown() {
        CouponManager.getInstance().setResultListener(null);
    }

    /** The coupon popup showing now, or null. */
    private static CouponDialog popup() {
        // Keeps the last showing CouponDialog found, so when popups stack the latest one is
        // returned.
        CouponDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CouponDialog && d.isShowing()) {
                found = (CouponDialog) d;
            }
        }
        return found;
    }

    private static String text(Dialog d, String id) {
        return ((TextView) d.findViewById(Res.id(id))).getText().toString();
    }

    private void press(Dialog d) throws Exception {
        d.findViewById(Res.id("m4399_ope_id_btn_coupon_get")).performClick();
        // Each press settles the host for 100 ms, giving the next popup, toast or listener result
        // time to appear.
        sdk.host.settle(100);
    }

    @Test
    public void popupsFromServerChainAndTheirButtonsAct() throws Exception {
        Dialog vip = popup();
        assertNotNull(vip);
        assertEquals("VIP gift", text(vip, "m4399_ope_id_tv_coupon_dialog_title"));
        assertEquals("OK", text(vip, "m4399_ope_id_btn_coupon_get"));
        press(vip);
        assertFalse(vip.isShowing());
        // Claiming in the normal mode toasts the get-success string.
        assertEquals(Res.getString(Res.string("m4399_ope_account_coupon_dialog_get_success")), ShadowToast.getTextOfLatestToast());

        Dialog first = popup(); // the new-user groups, then the expiry reminder
        assertEquals("gift", text(first, "m4399_ope_id_tv_coupon_dialog_title_right"));
        // A popup with a right-hand title hides the main title view.
        assertEquals(View.GONE, first.findViewById(Res.id("m4399_ope_id_tv_coupon_dialog_title")).getVisibility());
        press(first);
        Dialog second = popup();
        assertEquals("Claim", text(second, "m4399_ope_id_btn_coupon_get"));
        press(second);
        Dialog reminder = popup();
        assertEquals("Coupons expiring", text(reminder, "m4399_ope_id_tv_coupon_dialog_title"));

        // "don't remind me" is kept in the connects sent back: the next request brings no reminder
        reminder.findViewById(Res.id("m4399_ope_id_coupon_select_container")).performClick();
        reminder.findViewById(Res.id("m4399_ope_id_iv_coupon_close")).performClick();
        assertNull(popup());
        // A fresh chain request followed by a settle must show nothing.
        CouponDialogChain.start();
        sdk.host.settle(300);
        assertNull(popup());
    }

    @Test
    public void gameMallListenerSwitchesButtonsToUse() throws Exception {
        final List<Integer> results = new ArrayList<>();
        OperateGate.openGameMall(new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                results.add(code);
            }
        });
        // Clearing toasts first lets the null check below prove that pressing in use mode toasts
        // nothing.
        ShadowToast.reset();
        press(popup());
        // The press reaches the game-mall listener once, with code 0.
        assertEquals("[0]", results.toString());
        assertNull(ShadowToast.getTextOfLatestToast()); // no "claimed" toast in use mode
        assertEquals("Use now", text(popup(), "m4399_ope_id_btn_coupon_get"));

        // the "my coupons" tip closes the popup and opens the user center
        CouponDialog next = popup();
        next.findViewById(Res.id("m4399_ope_id_btn_coupon_new_get_desc")).performClick();
        sdk.host.settle(200);
        assertFalse(next.isShowing());
        // The last showing UserCenterDialog among all shown dialogs is kept, since coupon dialogs
        // are in that list too.
        Dialog center = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            center = d instanceof UserCenterDialog && d.isShowing() ? d : center;
        }
        assertNotNull(center);
        center.cancel(); // the ball may show again
    }

    @Test
    public void failedRequestToastsAndShowsNothing() throws Exception {
        press(popup());
        OperateGate.logout(); // the popups of the user that left close
        sdk.host.settle(100);
        assertNull(popup());
        CouponDialogChain.start(); // no state: the server refuses
        sdk.host.settle(300);
        assertEquals(Res.getString(Res.string("m4399_ope_coupon_error_request")), ShadowToast.getTextOfLatestToast());
        assertNull(popup());
    }

    @Test
    public void couponNodeWithEmptyButtonsAndAnItemWithoutIdsKeepsEveryItem() throws Exception {
        // Parses a config whose button arrays are empty and a coupon entry with no coupon_ids;
        // both coupons are kept, and couponIds gathers only the ids present, here 7 and 8.
        CouponResponse.CouponData data = new CouponResponse.CouponData();
        data.parseFrom(new JSONObject("{\"config\":{\"title\":\"gift\",\"buttons\":[],\"buttons_use\":[]},"
                + "\"coupons\":[{\"name\":\"a\"},{\"name\":\"b\",\"coupon_ids\":[\"7\",\"8\"]}]}"));
        assertEquals("gift", data.title);
        assertEquals(2, data.coupons.size());
        assertEquals("[7, 8]", data.couponIds.toString());
    }

    @Test
    public void couponPanelListsWhatThePopupsCredited() throws Exception {
        OperateGate.openCouponPanel(sdk.host.activity);
        sdk.host.settle(300);
        // The latest dialog is the panel just opened, and the first child of its content container
        // is the TextView listing the coupons.
        Dialog panel = ShadowDialog.getLatestDialog();
        TextView list = (TextView) ((ViewGroup) panel.findViewById(Res.id("m4399_ope_id_coupon_panel_content"))).getChildAt(0);
        // The header count and the first entry come from the coupons the server credited to this
        // user.
        assertTrue(list.getText().toString(), list.getText().toString().startsWith("My coupons (4)\nvip coupon"));
    }
}
