/*
 * Shows the VIP coupon dialog when CouponManager's popup result has popupInfo, then hands control
 * to CouponDialogChain.showNext. That happens after the dialog is dismissed, or at once when there
 * is nothing to show. VipDialog builds its titles, a rotated level badge and a grid of VipItem
 * rows from VipData. It also reports the display and the button click, and records TYPE_POPUP as
 * the list type.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONObject;

public class VipCouponDialogs {
    //vip可领取优惠券弹窗，可使用弹窗
    public static void showVipCoupon() {
        // showNext runs on both branches, so the chain continues whether or not the VIP dialog
        // appears. No canShow check is made here.
        if (CouponManager.getInstance().getPopupResult().popupInfo != null) {
            VipDialog dialog = new VipDialog(SdkProvider.getInstance().getActivity(), CouponManager.getInstance().getPopupResult().popupInfo);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CouponDialogChain.showNext();
                }
            });

            dialog.show();
        } else {
            CouponDialogChain.showNext();
        }
    }

    /**
     * VIP 优惠券数据对象
     */
    static class VipData extends CouponResponse.CouponData {
        /**
         * Both titles come from config. They stay null when config is missing, and optString gives
         * an empty string for absent keys.
         */
        String monthTitle;
        String vipTitle;

        @Override
        public void parseFrom(JSONObject data) {
            super.parseFrom(data);

            if (null != config) {
                this.monthTitle = config.optString("title_month");
                this.vipTitle = config.optString("title_vip");
            }
        }
    }

    private static class VipDialog extends CouponDialog {

        /**
         * Static, so all VipDialog instances share it. Each constructor overwrites it, and the
         * listeners read whatever was stored last at the moment of the click.
         */
        private static VipData vipData;

        private VipDialog(Activity activity, VipData data) {
            super(activity,
                    new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width")).
                            layout(Res.layout("m4399_ope_coupon_vip_dialog")), data);
            vipData = data;
        }

        @Override
        protected void initViews() {
            super.initViews();

            // 确定可用优惠券
            setClickListener(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Event 39 is reported without a result listener and 176 with one. The VIP
                    // label goes where NewDialog passes the ordinary one.
                    reportCoupon(CouponManager.getInstance().getResultListener() == null ? 39 : 176,
                            vipData.buttonFunc,
                            Res.getString(Res.string("m4399_ope_coupon_report_vip")));

                    // Only the first coupon is acted on, or null when the list is empty.
                    CouponResponse.CouponData.CouponItem item = vipData.coupons.size() == 0 ? null : vipData.coupons.get(0);
                    handleAction(item, vipData.buttonFunc, vipData.buttonUrl, true);
                }
            });
        }

        @Override
        protected void initData() {
            super.initData();

            TextView vipTitleTv = (TextView) findViewById(Res.id("m4399_ope_id_tv_coupon_dialog_title_level"));
            vipTitleTv.setText(vipData.vipTitle);
            // The level title and its parent are both drawn on software layers with an
            // antialiasing, dithering and bitmap-filtering paint. The badge is then tilted by -8
            // degrees.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                    | Paint.FILTER_BITMAP_FLAG);
            vipTitleTv.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            ((View) vipTitleTv.getParent()).setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            vipTitleTv.setBackgroundResource(Res.drawable("m4399_ope_coupon_vip_dialog_level_bg"));
            vipTitleTv.setRotation(-8);

            // 标题
            setText(Res.id("m4399_ope_id_tv_coupon_dialog_title_month"), vipData.monthTitle);

            applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title"),
                    Res.color("m4399_ope_coupon_title_vip_start"), Res.color("m4399_ope_coupon_title_vip_end"));

            // GridView
            GridView gridView = (GridView) findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            AlAdapter<CouponResponse.CouponData.CouponItem> adapter;

            // More than two coupons use the "more" row layout with three columns.
            boolean shouldMoreBg = vipData.coupons.size() > 2;
            adapter = new AlAdapter<>(
                    gridView,
                    vipData.coupons,
                    VipItem.class,
                    shouldMoreBg ? Res.layout("m4399_ope_coupon_new_item_more") : Res.layout("m4399_ope_coupon_new_item"));

            if (shouldMoreBg) {
                gridView.setNumColumns(3);
            }

            // The height cap applies only above 6 coupons, i.e. more than two full rows of three;
            // for example, 7 coupons take three rows.
            if (vipData.coupons.size() > 6) {
                CouponExpandedLayout couponExpandedLayout = (CouponExpandedLayout) findViewById(Res.id("m4399_ope_coupon_vip_fl"));
                couponExpandedLayout.setMaxHeight(Res.dimen("m4399_ope_coupon_vip_max_height"));
            }
            gridView.setAdapter(adapter);

            // The display is reported as event 174, the same id NewDialog uses; the VIP label
            // tells the two apart.
            reportCoupon(174,
                    vipData.buttonFunc,
                    Res.getString(Res.string("m4399_ope_coupon_report_vip")));

            // Records the popup list as the current list type in CouponManager.
            CouponManager.getInstance().setListType(CouponResponse.TYPE_POPUP);
        }
    }

    /**
     * VIP 优惠券列表项
     */
    private static class VipItem extends CouponViewHolder {
        /**
         * Same lookup as NewItem but with VIP drawables. Which background set exists depends on
         * the inflated item layout.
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
            // If quotaBg is present, the left and right backgrounds are set; otherwise, if topBg
            // is present, the top and name backgrounds are set. With neither, the row keeps its
            // layout's backgrounds.
            if (quotaBg != null) {
                quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_left_yellow")));
                rightBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_right")));
            } else if (topBg != null) {
                topBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_top_white")));
                nameView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_bottom")));
            }
        }
    }
}
