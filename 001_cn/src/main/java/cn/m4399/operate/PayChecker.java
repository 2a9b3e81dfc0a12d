/*
 * Validates a recharge request in a fixed order: activity, pay config, user, order, then SDK
 * initialization. The && chain stops at the first failing check. That check posts one failed
 * AlResult through OperateRuntime: status 7 for an invalid user, and 5 for any other failure.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class PayChecker {
    /**
     * Inclusive bounds for the order's money, checked in checkOrder.
     */
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    boolean canRecharge(Order order, PayConfig config, Activity activity) {
        return checkActivity(activity) && checkPayConfig(config) && isUserValid() && checkOrder(order) && checkLogin();
    }

    private boolean checkActivity(Activity activity) {
        if (!AlChecker.isActivityValid(activity)) {
            reportErrorMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    private boolean checkPayConfig(PayConfig payConfig) {
        if (payConfig == null || payConfig.isChannelEmpty()) {
            reportErrorCode(Res.string("m4399_ope_init_pay_config_error"));
            return false;
        }
        return true;
    }

    private boolean isUserValid() {
        if (!SdkProvider.getInstance().userInfo().isValid()) {
            OperateRuntime.getInstance().postResult(new AlResult<Void>(
                    7, false, Res.string("m4399_ope_user_invalid")));
            return false;
        }
        return true;
    }

    /**
     * The mark must be non-empty, at most MARK_MAX_LENGTH long, and built only from MARK_CHARSETS;
     * the first bad character is named in the message.
     */
    private boolean checkOrder(Order order) {
        String mark = order.mark();
        if (TextUtils.isEmpty(mark)) {
            reportErrorMessage(Res.getString(Res.string("m4399_ope_pay_error_mark_empty")));
            return false;
        }
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportErrorMessage(Res.getString(Res.string("m4399_ope_pay_error_mark_length_exceed")));
            return false;
        }
        for (int i = 0; i < mark.length(); i++) {
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                reportErrorMessage(Res.getString(
                        Res.string("m4399_ope_pay_error_mark_contains_illegal_char"), mark.charAt(i)));
                return false;
            }
        }

        // Money outside 1..50000 fails, e.g. 0 or 50001.
        int money = order.money();
        if (!(money >= MIN_MONEY && money <= MAX_MONEY)) {
            reportErrorCode(Res.string("m4399_ope_pay_error_money_exceed_limit"));
            return false;
        }

        String commodity = order.commodity();
        // The commodity may be empty; otherwise twice its length must not exceed 64, so 32
        // characters pass and 33 (66) fail.
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            reportErrorCode(Res.string("m4399_ope_pay_error_commodity_length_exceed"));
            return false;
        }
        return true;
    }

    /**
     * Checks that the SDK is initialized, not a user session.
     */
    private boolean checkLogin() {
        if (!SdkProvider.getInstance().isInitialized()) {
            reportErrorCode(Res.string("m4399_login_error_not_init"));
            return false;
        }
        return true;
    }

    /**
     * Posts a failed result with status 5 carrying a string resource id; reportErrorMessage sends
     * already resolved text instead.
     */
    private void reportErrorCode(int error) {
        OperateRuntime.getInstance().postResult(new AlResult<Void>(5, false, error));
    }

    private void reportErrorMessage(String message) {
        OperateRuntime.getInstance().postResult(new AlResult<Void>(
                5, false, message));
    }
}
