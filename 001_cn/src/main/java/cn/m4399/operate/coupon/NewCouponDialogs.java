/*
 * Runs the sequence of coupon dialogs built from CouponManager's popup result: primaryGroup first,
 * then secondaryGroup, then CouponHelper's expiring reminder. showCoupon starts at the first group
 * present, and each NewDialog's dismiss listener moves on to the next step. The static autoShowed
 * flag records whether the last dismissed dialog was the primary one, so showAutoCoupon can resume
 * at the secondary group. NewDialog takes its layout, title colours, height cap and row holder
 * from getType and the coupon count.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class NewCouponDialogs {
    /**
     * Set on each dismiss to that dialog's autoShow value: true after the primary group, false
     * after the secondary. Being static, it persists across calls.
     */
    private static boolean autoShowed = false;

    // 弹出自动领取优惠券
    static void showAutoCoupon() {

        // There is no canShow check on this branch. The secondary group shows straight away after
        // a primary dismissal; otherwise showCouponReminder applies its own checks.
        if (autoShowed && CouponManager.getInstance().getPopupResult().secondaryGroup != null) {
            showDialog(CouponManager.getInstance().getPopupResult().secondaryGroup, false);
        } else {
            CouponHelper.showCouponReminder();
        }
    }

    // 手动弹窗优惠券
    static void showCoupon() {
        if (!CouponManager.getInstance().canShow()) {
            return;
        }

        // The order is primary, then secondary, then the reminder. Only the first one present is
        // shown now, and the rest follow through dismiss listeners.
        if (CouponManager.getInstance().getPopupResult().primaryGroup != null) {
            showDialog(CouponManager.getInstance().getPopupResult().primaryGroup, true);
        } else if (CouponManager.getInstance().getPopupResult().secondaryGroup != null) {
            showDialog(CouponManager.getInstance().getPopupResult().secondaryGroup, false);
        } else {
            CouponHelper.showCouponReminder();
        }
    }

    private static void showDialog(NewDialogData dialogData, final boolean autoShow) {
        NewDialog dialog = new NewDialog(SdkProvider.getInstance().getActivity(), dialogData);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The flag is recorded before the canShow check, so showAutoCoupon still sees it
                // when the chain stops here.
                autoShowed = autoShow;

                if (!CouponManager.getInstance().canShow()) {
                    return;
                }

                // Only the primary dialog leads on to the secondary one; a secondary dismissal
                // goes to the reminder. Example: with both groups present, the sequence is
                // primary, secondary, reminder.
                if (autoShow && CouponManager.getInstance().getPopupResult().secondaryGroup != null) {
                    showDialog(CouponManager.getInstance().getPopupResult().secondaryGroup, false);
                } else {
                    CouponHelper.showCouponReminder();
                }
            }
        });
        dialog.show();
    }

    /**
     * 新人弹窗优惠券数据对象
     */
    static class NewDialogData extends CouponResponse.CouponData {
        /**
         * Both titles are filled from config's "title" array: index 0 is the left title and index
         * 1 the right. optString yields an empty string for a missing index, and both stay null
         * when there is no config or no array.
         */
        String titleLeft;
        String titleRight;

        @Override
        public void parseFrom(JSONObject data) {
            super.parseFrom(data);

            if (null != config) {
                JSONArray jsonArray = config.optJSONArray("title");

                if (null != jsonArray) {
                    this.titleLeft = jsonArray.optString(0);
                    this.titleRight = jsonArray.optString(1);
                }
            }
        }
    }

    private static class NewDialog extends CouponDialog {

        private final NewDialogData data;

        /**
         * getType 1 picks the auto layout and any other value the "none" layout. initData branches
         * on the same value.
         */
        private NewDialog(Activity activity, NewDialogData data) {
            super(activity,
                    new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width")).
                            layout(data.getType == 1 ? Res.layout("m4399_ope_coupon_new_dialog_auto") :
                                    Res.layout("m4399_ope_coupon_new_dialog_auto_none")), data);
            this.data = data;
        }

        @Override
        protected void initViews() {
            super.initViews();

            // 确定可用优惠券
            setClickListener(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Event 39 is reported when CouponManager has no result listener, and 176 when
                    // it has one.
                    reportCoupon(CouponManager.getInstance().getResultListener() == null ? 39 : 176,
                            data.buttonFunc,
                            Res.getString(Res.string("m4399_ope_coupon_report_ordinary")));

                    // Only the first coupon is acted on, or null when the list is empty.
                    CouponResponse.CouponData.CouponItem item = data.coupons.size() == 0 ? null : data.coupons.get(0);
                    handleAction(item, data.buttonFunc, data.buttonUrl, true);
                }
            });
        }

        @Override
        protected void initData() {
            super.initData();

            // 标题
            setText(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), data.titleLeft);
            setText(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), data.titleRight);

            // Type 1 colours only the right title; other types colour both titles, each with its
            // own colour pair.
            if (data.getType == 1) {
                applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"),
                        Res.color("m4399_ope_coupon_title_new_auto_start"), Res.color("m4399_ope_coupon_title_new_auto_end"));
            } else {
                applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"),
                        Res.color("m4399_ope_coupon_title_new_start"), Res.color("m4399_ope_coupon_title_new_end"));

                applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"),
                        Res.color("m4399_ope_coupon_title_new_left_start"), Res.color("m4399_ope_coupon_title_new_left_end"));
            }

            CouponExpandedLayout couponExpandedLayout = (CouponExpandedLayout) findViewById(Res.id("m4399_ope_coupon_new_fl"));
            // The height cap depends only on the type, not on the coupon count.
            couponExpandedLayout.setMaxHeight(data.getType == 1 ? Res.dimen("m4399_ope_coupon_new_auto_max_height") : Res.dimen("m4399_ope_coupon_new_max_height"));

            // GridView
            GridView gridView = (GridView) findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            AlAdapter<CouponResponse.CouponData.CouponItem> adapter;

            // More than two coupons switch to the "more" row layout and three columns. For
            // example, 3 coupons fill one row of three, while 2 coupons keep the layout's own
            // column setting.
            boolean shouldMoreBg = data.coupons.size() > 2;
            // Type 1 rows use the plain CouponViewHolder; other types use NewItem and its restyled
            // backgrounds.
            adapter = new AlAdapter<>(
                    gridView,
                    data.coupons,
                    data.getType == 1 ? CouponViewHolder.class : NewItem.class,
                    shouldMoreBg ? Res.layout("m4399_ope_coupon_new_item_more") : Res.layout("m4399_ope_coupon_new_item"));

            if (shouldMoreBg) {
                gridView.setNumColumns(3);
            }

            gridView.setAdapter(adapter);

            if (data.getType != 1) {
                // For types other than 1, exactly 1 or 3 coupons centre the grid. The cast
                // requires the grid's parent to be a FrameLayout.
                if (data.coupons.size() == 1 || data.coupons.size() == 3) {
                    FrameLayout.LayoutParams gParams = (FrameLayout.LayoutParams) gridView
                            .getLayoutParams();
                    gParams.gravity = Gravity.CENTER;
                    gridView.setLayoutParams(gParams);
                }
            }

            // The display is reported as event 174 with the ordinary label. VipDialog uses the
            // same event with the VIP label.
            reportCoupon(174,
                    data.buttonFunc,
                    Res.getString(Res.string("m4399_ope_coupon_report_ordinary")));

            // Records the coupon list as the current list type in CouponManager.
            CouponManager.getInstance().setListType(CouponResponse.TYPE_COUPON);
        }
    }

    /**
     * 普通优惠券列表项
     */
    private static class NewItem extends CouponViewHolder {
        /**
         * Only one of the two background sets exists, depending on which item layout was inflated;
         * findViewById returns null for the ids that are absent.
         */
        private RelativeLayout quotaBg;
        private RelativeLayout rightBg;
        private RelativeLayout topBg;
        private TextView nameView;

        @Override
        protected void initView(View view) {
            super.initView(view);
            quotaBg = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg"));
            rightBg = view.findViewById(Res.id("m4399_ope_coupon_new_item_right"));
            topBg = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg_top"));
            nameView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
        }

        @Override
        protected void bindView(int adapterPosition, CouponResponse.CouponData.CouponItem item) {
            super.bindView(adapterPosition, item);

            // rightBg is assumed to be in the same layout as quotaBg, and nameView in the same
            // layout as topBg. When neither container exists, the row keeps its layout's
            // backgrounds.
            if (quotaBg != null) {
                quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_left_yellow")));
                rightBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_right")));
            } else if (topBg != null) {
                topBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_top_white")));
                nameView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_bottom")));
            }
        }
    }
}
