/*
 * Ends a ResultChain by giving the result to a ResultListener2.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

/**
 * The last handler of a chain: hands the result to its listener and ends the chain.
 */
public class ResultNotifier<T> implements ResultHandler<T> {
    private final ResultListener2<T> listener;

    public ResultNotifier(@NonNull ResultListener2<T> listener) {
        this.listener = listener;
    }

    @Override
    public void handle(@NonNull AlResult<T> result, @NonNull ResultSink<T> sink) {
        listener.onResult(result);
    }
}
