/*
 * Runs an asynchronous TaskSource once and routes its single result into a handler chain. start()
 * builds a fresh chain through the subclass hook before the source runs, so each start gets its
 * own chain. The source's callback only hands the result to that chain.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Runs a TaskSource and passes its result through the handler chain a subclass builds.
 */
public abstract class AbstractResultTask<T> {
    protected final Activity activity;
    private final TaskSource<T> source;

    public AbstractResultTask(@NonNull Activity activity, @NonNull TaskSource<T> source) {
        this.activity = activity;
        this.source = source;
    }

    public void start() {
        final ResultChain<T> chain = buildHandlerChain();
        source.run(new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> result) {
                chain.handle(result);
            }
        });
    }

    @NonNull
    protected abstract ResultChain<T> buildHandlerChain();
}
