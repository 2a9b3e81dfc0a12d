/*
 * Turns the captcha's integer result into an AlResult for the listener: 0 gives the shared
 * AlResult.OK, and any other value gives a failure with code 4 and the cancelled message.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * The captcha the pay server asks for before it takes an order: OK once the captcha passed, a
 * failure (code 4) when the user cancels.
 */
public class OrderCaptchaDialog extends OrderCaptcha {
    private final AlListener<Void> listener;

    public OrderCaptchaDialog(Activity activity, AlListener<Void> listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onVerified(int result) {
        // The message id is looked up by name each time a failure is reported.
        listener.onFinished(result == 0 ? AlResult.OK
                : new AlResult<Void>(4, false, Res.string("m4399_ope_pay_captcha_cancelled")));
    }
}
