/*
 * Decides whether to show the expiring-coupon reminder, and builds that dialog from
 * CouponManager's popup result. showCouponReminder stops early in two cases: when there is no
 * banner data, or when the current uid's saved "don't remind" window has not yet passed. In both
 * cases it hands the result on through ErrorNotifier. Otherwise it shows ExpiringDialog, which
 * fills a grid with ExpiringItem rows from ReminderData. When the dialog is dismissed, it stores
 * the not-remind record under loginReminderKey(), which the next showCouponReminder call reads.
 * Its dismiss listener then notifies the result and clears CouponManager's cache.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ErrorNotifier;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONObject;

/**
 * 用于处理优惠券功能一些额外的逻辑
 */
class CouponHelper {
    // 显示优惠券到期提醒
    static void showCouponReminder() {
        // Nothing is shown or notified while CouponManager reports that coupon popups can't be
        // shown.
        if (!CouponManager.getInstance().canShow()) {
            return;
        }

        // A missing banner means there is nothing to remind about. The cache is cleared on this
        // path and after the dialog closes, but not when the reminder is suppressed below.
        if (null == CouponManager.getInstance().getPopupResult().bannerInfo) {
            // 没有到期提醒数据，将剩余优惠券结果回调出去，并清除优惠券缓存数据
            ErrorNotifier.notifyResult(SdkProvider.getInstance().getActivity());
            CouponManager.getInstance().clearCache();
            return;
        }

        // The stored value has the form "<seconds>_<days>", as written by ExpiringDialog.dismiss.
        // An empty default means the box was never ticked for this uid.
        String reminding = SdkPreference.get(loginReminderKey(), "");

        // 判断是否因为用户不再提醒问题而不再提醒
        if (!TextUtils.isEmpty(reminding)) {
            // Suppression holds while now minus the saved seconds is less than days times 86400.
            // Example: saved "1000_3" and now 200000 gives 199000 < 259200, so no dialog is shown.
            // A value without "_" (one part) also counts as still suppressed. With 0 days the test
            // is never true, so the dialog shows again.
            String[] strings = reminding.split("_");

            // 取出上次时间（单位 s），判断是否在不再提醒时间内
            if (strings.length <= 1 || System.currentTimeMillis() / 1000 - Long.parseLong(strings[0])
                    < Integer.parseInt(strings[1]) * 86400L) {
                // 将剩余优惠券结果回调出去
                ErrorNotifier.notifyResult(SdkProvider.getInstance().getActivity());
                return;
            }
        }

        // The dialog is built from the same bannerInfo object that was null-checked above.
        ExpiringDialog dialog = new ExpiringDialog(SdkProvider.getInstance().getActivity(), CouponManager.getInstance().getPopupResult().bannerInfo);
        // The result callback and cache clearing are tied to dismissal, so they run once the
        // dialog is gone, whichever control closed it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 将剩余优惠券结果回调出去，并清除优惠券缓存数据
                ErrorNotifier.notifyResult(SdkProvider.getInstance().getActivity());
                CouponManager.getInstance().clearCache();
            }
        });
        dialog.show();
    }

    /**
     * The key is per uid, so one account's not-remind choice does not suppress another account's
     * reminder.
     */
    static String loginReminderKey() {
        return "key_coupon_login_reminder_" + SdkProvider.getInstance().getUserInfo().uid;
    }

    /**
     * 提醒优惠券数据对象
     */
    static class ReminderData extends CouponResponse.CouponData {
        String titleLeft;
        String titleRight;
        String notRemindingText;
        /**
         * optInt gives 0 when "not_reminding_days" is missing, which makes the saved window expire
         * at once.
         */
        int notRemindingDays;

        @Override
        public void parseFrom(JSONObject data) {
            super.parseFrom(data);

            // Titles and the not-remind label and days come from the config object parsed by the
            // base class. They stay null or 0 when config is absent.
            if (null != config) {
                this.titleLeft = config.optString("title_1");
                this.titleRight = config.optString("title_2");
                this.notRemindingText = config.optString("not_reminding");
                this.notRemindingDays = config.optInt("not_reminding_days");
            }
        }
    }

    /**
     * 到期提醒优惠券弹窗
     */
    private static class ExpiringDialog extends CouponDialog {
        /**
         * This is kept as ReminderData because the listeners and initData need its extra title and
         * not-remind fields.
         */
        private final ReminderData data;

        private ExpiringDialog(Activity activity, ReminderData data) {
            super(activity,
                    new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width")).
                            layout(Res.layout("m4399_ope_coupon_expiring_dialog")), data);
            this.data = data;
        }

        /**
         * 关闭
         */
        @Override
        public void dismiss() {
            // The tick state is read at close time, whichever control closed the dialog. The
            // select container's listener only toggles it.
            ImageView selectImageView = (ImageView) findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
            // 写入当前时间 + 天数到本地
            // 选中不再提醒
            if (selectImageView.isSelected()) {
                EventReporter.report(209);
                // Saves "<now in seconds>_<days>", e.g. "1000_3", which is the format
                // showCouponReminder splits on "_".
                String result = System.currentTimeMillis() / 1000
                        + "_" + data.notRemindingDays;
                SdkPreference.set(loginReminderKey(), result);

                // The connects record is only updated when one is already stored. Its
                // "not_reminding" entry gets 4 appended: an empty entry becomes the number 4, and
                // "2" becomes the string "2,4".
                if (!TextUtils.isEmpty(SdkPreference.get(CouponResponse.connectsKey(), ""))) {
                    try {
                        JSONObject jsonObject = new JSONObject(SdkPreference.get(CouponResponse.connectsKey(), null));
                        String reminding = jsonObject.optString("not_reminding");

                        jsonObject.put("not_reminding", TextUtils.isEmpty(reminding) ? 4 : reminding + ",4");

                        SdkPreference.set(CouponResponse.connectsKey(), String.valueOf(jsonObject));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The base dismiss runs only after the tick state has been read and saved.
            super.dismiss();
        }

        @Override
        protected void initViews() {
            // The common views first, so this dialog's close listener (179) replaces the base one (202).
            super.initViews();
            // 确定可用优惠券
            setClickListener(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Each button press is reported with event 178 and the button function.
                    reportCoupon(178, data.buttonFunc, "");

                    // Only the first coupon is passed on; handleAction gets null when the coupon
                    // list is empty.
                    CouponResponse.CouponData.CouponItem item = data.coupons.size() == 0 ? null : data.coupons.get(0);
                    handleAction(item, data.buttonFunc, data.buttonUrl, true);
                }
            });

            setClickListener(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    EventReporter.report(179);
                }
            });

            // Tapping anywhere in the container flips the tick icon's selected state, which
            // dismiss later reads.
            setClickListener(Res.id("m4399_ope_id_coupon_select_container"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView selectImageView = (ImageView) findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
                    selectImageView.setSelected(!selectImageView.isSelected());
                }
            });
        }

        @Override
        protected void initData() {
            super.initData();

            // 标题
            setText(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), data.titleLeft);
            setText(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), data.titleRight);

            // Only the title view gets the expire start and end colour pair; the left and right
            // titles above are set as plain text.
            applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title"),
                    Res.color("m4399_ope_coupon_title_expire_start"), Res.color("m4399_ope_coupon_title_expire_end"));

            setText(Res.id("m4399_ope_id_coupon_no_reminding"), data.notRemindingText);

            // GridView
            GridView gridView = (GridView) findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            AlAdapter<CouponResponse.CouponData.CouponItem> adapter;
            // Rows are inflated from the plain item layout, and ExpiringItem binds each one to a
            // coupon.
            adapter = new AlAdapter<>(
                    gridView,
                    data.coupons,
                    ExpiringItem.class,
                    Res.layout("m4399_ope_coupon_new_item"));
            // Layout depends on the count: 2 coupons only get a 28dp top margin on the not-remind
            // row, while 3 or more also cap the expanded layout's height.
            int childCount = data.coupons.size();

            // 显示两个以上优惠券进行排版调整
            if (childCount >= 2) {
                if (childCount > 2) {
                    CouponExpandedLayout couponExpandedLayout = (CouponExpandedLayout) findViewById(Res.id("m4399_ope_coupon_expiring_el"));
                    couponExpandedLayout.setMaxHeight(Res.dimen("m4399_ope_coupon_expiring_max_height"));
                }

                LinearLayout no_reminding_container = (LinearLayout) findViewById(Res.id("m4399_ope_id_coupon_select_container"));
                // The cast requires the container's parent to be a RelativeLayout. The top margin
                // is set and the other margins are zeroed.
                ViewGroup.MarginLayoutParams linearParams = (RelativeLayout.LayoutParams) no_reminding_container
                        .getLayoutParams(); //取控件当前的布局参数
                linearParams.setMargins(0, Res.dip2px(28), 0, 0);// 设置marginTop = 28dp
                no_reminding_container.setLayoutParams(linearParams);
            }
            gridView.setAdapter(adapter);
            reportCoupon(177, data.buttonFunc, "");

            // Records the banner list as the current list type in CouponManager.
            CouponManager.getInstance().setListType(CouponResponse.TYPE_BANNER);
        }
    }

    /**
     * 到期提醒优惠券列表项
     */
    private static class ExpiringItem extends CouponViewHolder {
        /**
         * Views are looked up once per row in initView and restyled each time bindView runs.
         */
        private RelativeLayout quotaBg;
        private RelativeLayout rightBg;
        private TextView descView;
        private TextView expireView;

        @Override
        protected void initView(View view) {
            super.initView(view);
            quotaBg = view.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg"));
            rightBg = view.findViewById(Res.id("m4399_ope_coupon_new_item_right"));
            descView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
            expireView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_expire_desc"));
        }

        @Override
        protected void bindView(int adapterPosition, CouponResponse.CouponData.CouponItem item) {
            super.bindView(adapterPosition, item);
            // Expiring rows use their own left and right backgrounds, hide the description and
            // show expireTime instead.
            quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_expiring_content_bg_left")));
            rightBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_expiring_content_bg_right")));
            descView.setVisibility(View.GONE);
            expireView.setText(item.expireTime);

            applyExpireGradient(expireView);
        }

        /**
         * 应用渐变颜色
         */
        void applyExpireGradient(TextView textView) {
            // The shader runs diagonally from (0,0) to (16dp,48dp), and CLAMP keeps the end colour
            // beyond that. It colours the text strokes rather than the background, and invalidate
            // forces a redraw.
            if (textView != null) {
                // 渐变
                LinearGradient backGradient = new LinearGradient(0, 0, Res.dip2px(16),
                        Res.dip2px(48),
                        Res.getColor(Res.color("m4399_ope_coupon_expire_time_start")),
                        Res.getColor(Res.color("m4399_ope_coupon_expire_time_end")),
                        Shader.TileMode.CLAMP);
                textView.getPaint().setShader(backGradient);
                textView.invalidate();
            }
        }
    }
}
