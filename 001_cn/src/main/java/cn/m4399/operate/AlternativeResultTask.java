/*
 * Chooses the handler order for a ChainedResultTask: the network retry handler first, then the
 * notify handler.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;

/**
 * A ChainedResultTask that offers a retry on network errors only; other failures go straight to
 * the listener.
 */
public class AlternativeResultTask<T> extends ChainedResultTask<T> {
    public AlternativeResultTask(@NonNull Activity activity, @NonNull TaskSource<T> source, @NonNull AlListener<T> listener) {
        super(activity, source, listener);
    }

    @NonNull
    @Override
    protected ResultChain<T> buildHandlerChain() {
        // Retry is added before notify, so a network error can be retried before the listener is
        // told.
        return new ResultChain.ChainBuilder<T>()
                .add(createNetworkRetryHandler())
                .add(createNotifyHandler())
                .build();
    }
}
