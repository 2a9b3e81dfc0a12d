/*
 * Specializes AlResultHandlerFailureRetry by overriding its two hooks: asks limits the retry
 * prompt to results that report a network error, and title gives that prompt a network-specific
 * title string resource.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;

import cn.m4399.operate.RetryCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * On a network error, asks whether to try again. Retry runs the callback
 * and keeps the result; cancel passes it on. Other results pass on at once.
 */
public class AlResultHandlerNetworkErrorRetry<T> extends AlResultHandlerFailureRetry<T> {
    public AlResultHandlerNetworkErrorRetry(Activity activity, RetryCallback callback) {
        super(activity, callback);
    }

    @Override
    protected boolean asks(AlResult<T> result) {
        return result.isNetworkError();
    }

    @Override
    protected int title() {
        return Res.string("m4399_ope_retry_network_title");
    }
}
