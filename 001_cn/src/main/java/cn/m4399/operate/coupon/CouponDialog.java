/*
 * Shows one coupon popup from a CouponData: initData fills the title, tips and button texts, and
 * clicks are routed by an action string to a toast, the user center dialog or a game box launch.
 * The dialog observes SdkProvider from construction until dismiss. A UserModel change closes it
 * without running its dismiss listener and clears the coupon cache. reportCoupon builds the JSON
 * payload for event reports, using getButtonTextRes for the button label, and applyGradientText
 * paints a vertical color gradient on a text view.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.DialogGuard;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.PostParams;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.xbus.XBus;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

class CouponDialog extends AbsDialog implements Observer {

    /**
     * Parsed by CouponResponse.CouponData.parseFrom; string fields are null when the config node
     * was absent and "" when a key inside it was absent.
     */
    private final CouponResponse.CouponData couponInfo;
    /**
     * Only assigned after the whole payload is built, so if building throws, the previous payload
     * (or null on the first call) is reported instead.
     */
    private String reportData;

    CouponDialog(@NonNull Activity context, AbsDialog.Builder builder,
                 CouponResponse.CouponData couponInfo) {
        super(context, builder.theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.couponInfo = couponInfo;
        setOwnerActivity(context);
        // Paired with the unregister in dismiss; until dismiss runs, every SdkProvider
        // notification reaches update.
        SdkProvider.getInstance().registerObserver(this);
    }

    private void showUserCenter(String tab) {
        DialogGuard.prepare(getOwnerActivity());

        // Opening the center posts USER_CENTER_OPENED, showing it tells the fab it is shown, and
        // cancelling tells the fab it closed and posts USER_CENTER_CLOSED.
        new UserCenterDialog(getOwnerActivity(), tab, "", false, false) {

            @Override
            public void cancel() {
                super.cancel();

                SdkProvider.getInstance().getFab().onSourceClosed(FabController.ShowSource.USER_CENTER);
                XBus.singleton().post(CouponEvent.obtain(CouponEvent.USER_CENTER_CLOSED));
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                XBus.singleton().post(CouponEvent.obtain(CouponEvent.USER_CENTER_OPENED));
            }

            @Override
            public void show() {
                super.show();

                // Delayed 100 ms on the main looper, so the fab is notified after show() has
                // returned.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SdkProvider.getInstance().getFab().onSourceShown(FabController.ShowSource.USER_CENTER);
                    }
                }, 100);
            }
        }.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Unregistering here covers every close path, including the one started from update.
        SdkProvider.getInstance().unregisterObserver(this);
    }

    @Override
    protected void initViews() {
        bindClick(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with the X dismisses first and then reports event 202.
                dismiss();

                EventReporter.report(202);
            }
        });

        bindClick(Res.id("m4399_ope_id_btn_coupon_new_get_desc"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses, reports event 175, then dispatches the tips action; button=false
                // skips the result-listener shortcut, so tipsFunc is always dispatched.
                dismiss();

                EventReporter.report(175);
                handleAction(null, couponInfo.tipsFunc, couponInfo.tipsUrl, false);
            }
        });
    }

    @Override
    protected void initData() {
        setText(Res.id("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(couponInfo.title));
        setText(Res.id("m4399_ope_id_btn_coupon_new_get_desc"), couponInfo.tipsName);
        // optString gives "" for a missing tips_coupon_money, which hides the bottom icon; the
        // null check covers layouts without that view.
        if (TextUtils.isEmpty(couponInfo.tipsCouponMoney)) {
            View iv = findViewById(Res.id("m4399_ope_new_coupon_bottom_icon"));

            if (iv != null) {
                iv.setVisibility(View.GONE);
            }
        } else {
            setText(Res.id("m4399_ope_new_coupon_bottom_icon"), couponInfo.tipsCouponMoney);
        }
        // Same "use mode" test as in handleAction and getButtonTextRes: a result listener is set
        // and the config has a use button name, so the use label replaces the normal one.
        boolean usable = CouponManager.getInstance().getResultListener() != null
                && !TextUtils.isEmpty(couponInfo.useButtonName);
        setText(Res.id("m4399_ope_id_btn_coupon_get"), usable ? couponInfo.useButtonName : couponInfo.buttonName);

        setVisible(Res.id("m4399_ope_id_iv_coupon_close"), couponInfo.hasCloseButton);
    }

    @Override
    public void update(Observable o, Object arg) {
        // When the user model changes
        if (arg instanceof UserModel) {
            // dismiss() also unregisters this observer before the cached coupon data is reset.
            // The chain stops here: the next popups were the previous user's.
            setOnDismissListener(null);
            dismiss();

            // Runs after dismiss, which has already unregistered this observer.
            CouponManager.getInstance().clearCache();
        }
    }

    /**
     * Keys pop_type and btn_type are added only when their argument is non-empty; coupon_num is
     * always written, 0 when the id list is null.
     */
    void reportCoupon(int action, String type, String popType) {
        try {
            JSONObject target = new JSONObject();
            if (!TextUtils.isEmpty(popType)) {
                target.put("pop_type", popType);
            }
            if (!TextUtils.isEmpty(type)) {
                // btn_type is the label text resolved from getButtonTextRes, not the action string
                // itself.
                target.put("btn_type", Res.getString(getButtonTextRes(type)));
            }
            List<String> ids = couponInfo.couponIds;
            if (ids != null && ids.size() > 0) {
                // The list's toString with brackets removed: ids "11" and "12" give "[11, 12]",
                // which is sent as "11, 12".
                target.put("coupons", String.valueOf(couponInfo.couponIds)
                        .replace("[", "")
                        .replace("]", ""));
            }
            target.put("coupon_num", ids == null ? 0 : ids.size());
            reportData = target.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reported even when building the payload threw, using whatever reportData already held.
        EventReporter.reportWithData(action, reportData);
    }

    void handleAction(CouponResponse.CouponData.CouponItem item, String action, String url, boolean button) {
        // In use mode a button press only calls the result listener with (0, "") and performs no
        // action; the tips button passes false and never takes this path.
        if (button && CouponManager.getInstance().getResultListener() != null && !TextUtils.isEmpty(couponInfo.useButtonName)) {
            CouponManager.getInstance().getResultListener().onResult(0, "");

            return;
        }

        // An action string matching no case does nothing.
        switch (action) {
            case "close_get":
                ActivityExt.toast(Res.string("m4399_ope_account_coupon_dialog_get_success"));
                break;
            case "close_to_coupon":
                showUserCenter(SdkProvider.getInstance().getConfig().userCenter.couponTab);
                break;
            case "close_to_mycoupon":
                showUserCenter(SdkProvider.getInstance().getConfig().userCenter.myCouponTab);
                break;
            case "jump-to-game-box-activies":
                // Activity id, taken from the url's last path segment
                int activityId = Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", ""));

                new GameBoxLauncher().openActivity(activityId, url).launch(getOwnerActivity());
                break;
            case "jump-to-post-coupon":
                // With an item, the ids are sent as the JSONArray's JSON text (for example
                // ["a","b"]); a null array becomes "null", and no item gives "".
                String couponIds = item != null ? (String.valueOf(item.couponIds)) : "";
                new GameBoxLauncher().postCoupon(couponIds).withParams(new PostParams()
                        .add(Res.getString(Res.string("m4399_ope_coupon_new_dialog_from")))
                        .add(Res.getString(Res.string("m4399_ope_coupon_new_jump_to_from"))))
                        .launch(getOwnerActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Use mode overrides the type and yields the "use" label. Otherwise both user-center actions
     * share the "center" label, and close_get or any unknown type yields the "get" label.
     */
    int getButtonTextRes(String type) {
        int resId;

        boolean state = CouponManager.getInstance().getResultListener() != null
                && !TextUtils.isEmpty(couponInfo.useButtonName);
        if (state) {
            return Res.string("m4399_ope_coupon_report_btn_use");
        }

        switch (type) {
            case "close_to_coupon":
            case "close_to_mycoupon":
                resId = Res.string("m4399_ope_coupon_report_btn_center");
                break;
            case "jump-to-post-coupon":
                resId = Res.string("m4399_ope_coupon_report_btn_box");
                break;
            case "jump-to-game-box-activies":
                resId = Res.string("m4399_ope_coupon_report_btn_h5");
                break;
            default:
                resId = Res.string("m4399_ope_coupon_report_btn_get");
                break;
        }

        return resId;
    }

    void applyGradientText(int target, int from, int to) {
        TextView view = ((TextView) findViewById(target));
        if (view != null) {
            float h = view.getPaint().getTextSize();
            // The gradient runs from y=0 to the text size in pixels (for example 0 to 40 for 40px
            // text). CLAMP keeps the end color below that height.
            LinearGradient shader = new LinearGradient(0, 0, 0, h,
                    Res.getColor(from), Res.getColor(to), Shader.TileMode.CLAMP);

            view.getPaint().setShader(shader);
            view.invalidate();
        }
    }
}
