/*
 * Runs a TaskSource through a ResultChain of three handlers (network-error retry, failure retry
 * and a notifier) and passes the result that reaches the notifier to one AlListener. Both retry
 * handlers are given the activity and a callback that restarts this same task through start().
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class ChainedResultTask<T> extends AbstractResultTask<T> {
    /**
     * Receives the final AlResult; set once in the constructor.
     */
    private final AlListener<T> listener;

    public ChainedResultTask(@NonNull Activity activity, @NonNull TaskSource<T> source, @NonNull AlListener<T> listener) {
        super(activity, source);
        this.listener = listener;
    }

    @NonNull
    protected ResultHandler<T> createNotifyHandler() {
        // Last link of the chain: forwards the result unchanged to listener.
        return new ResultNotifier<>(new ResultListener2<T>() {
            @Override
            public void onResult(@NonNull final AlResult<T> result) {
                listener.onFinished(result);
            }
        });
    }

    @NonNull
    protected ResultHandler<T> createFailureRetryHandler() {
        // The retry callback reruns the whole task by calling start() again, rather than replaying
        // only the failed step.
        return new AlResultHandlerFailureRetry<>(
                activity,
                new RetryCallback() {
                    @Override
                    public void onRetry() {
                        ChainedResultTask.this.start();
                    }
                }
        );
    }

    @NonNull
    protected ResultHandler<T> createNetworkRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(
                activity,
                new RetryCallback() {
                    @Override
                    public void onRetry() {
                        ChainedResultTask.this.start();
                    }
                }
        );
    }

    @NonNull
    @Override
    protected ResultChain<T> buildHandlerChain() {
        // Handlers are added with the network retry first and the notifier last; every call builds
        // new handler instances.
        return new ResultChain.ChainBuilder<T>()
                .add(createNetworkRetryHandler())
                .add(createFailureRetryHandler())
                .add(createNotifyHandler())
                .build();
    }
}
