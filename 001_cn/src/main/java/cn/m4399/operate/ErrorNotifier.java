/*
 * Provides two static end-of-flow hooks: notifyResult refreshes the host's registered coupon view,
 * and notifyError shows a short toast for a failed coupon request.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

/**
 * Tells the host how the coupon popups ended: at the end of the chain the host's coupon view is
 * refreshed, so it shows what the popups handed out; a failed popup request is toasted.
 */
public final class ErrorNotifier {
    private ErrorNotifier() {
    }

    public static void notifyResult(Activity activity) {
        // When no coupon view is registered on SdkProvider, nothing happens.
        if (SdkProvider.getInstance().couponView != null) {
            SdkProvider.getInstance().couponView.refreshCouponView();
        }
    }

    public static void notifyError(Context context) {
        // A null context skips the toast without any error.
        if (context != null) {
            Toast.makeText(context, Res.string("m4399_ope_coupon_error_request"), Toast.LENGTH_SHORT).show();
        }
    }
}
