/*
 * Opens a dialog listing the user's coupons. PanelDialog inflates the panel layout at the VIP
 * dialog width and wires the close button. It then adds the content of a freshly made CouponView
 * into the panel's container.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * OperateGate.openCouponPanel's window: the user's coupons (a CouponView) with a close button.
 */
public class CouponPanel {

    public void show(Activity activity) {
        // Each call builds a new dialog, so every show requests the coupon list again.
        new PanelDialog(activity).show();
    }

    private static class PanelDialog extends AbsDialog {
        PanelDialog(Activity activity) {
            super(activity, new AbsDialog.Builder()
                    .layout(Res.layout("m4399_ope_coupon_panel"))
                    .width(Res.dimen("m4399_operate_vip_new_dialog_width")));
        }

        @Override
        protected void initViews() {
            setClickListener(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        protected void initData() {
            // A view of its own, so the host's CouponView stays where the host put it.
            CouponView couponView = new CouponView();
            UserModel user = SdkProvider.getInstance().getUser();
            // The logged-in user's state is sent as the list request's token, or an empty string
            // when nobody is logged in. kickOut and verify are null, so 401 and 403 answers only
            // show their message text.
            View content = couponView.getView(getOwnerActivity(), user == null ? "" : user.state, null, null);
            ((ViewGroup) findViewById(Res.id("m4399_ope_id_coupon_panel_content"))).addView(content);
        }
    }
}
