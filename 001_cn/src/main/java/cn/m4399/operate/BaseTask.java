/*
 * Runs a bounded polling loop on the shared executor. Subclasses supply one poll attempt as a
 * Callable, plus a fallback result. The base class handles the waiting, the retry decision and the
 * hand-off back to the main thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Polls a result off the main thread: runs a new createTask() call every INTERVAL_MILLIS until one
 * gives a result that is not "processing" (code 2, or a network error), at most MAX_ATTEMPTS times.
 * When polling runs out, fetchResult() gives the final result. The listener is called on the main
 * thread.
 */
public abstract class BaseTask {
    static final int MAX_ATTEMPTS = 5;
    static final long INTERVAL_MILLIS = 1000;

    protected String apiUrl;
    /**
     * The attempt counter belongs to the instance and is never reset, so a second start only gets
     * the attempts the first one left unused.
     */
    protected final AtomicInteger attempts = new AtomicInteger();
    private final AlListener<Void> listener;

    public BaseTask(AlListener<Void> listener) {
        this.listener = listener;
    }

    protected abstract AlResult<Void> fetchResult();

    protected abstract Callable<AlResult<Void>> createTask();

    public void start() {
        // The handler is bound to the main looper, so the listener runs there whatever thread
        // called start.
        final Handler main = new Handler(Looper.getMainLooper());
        AlContext.executor().execute(new Runnable() {
            @Override
            public void run() {
                AlResult<Void> result = null;
                while (attempts.get() < MAX_ATTEMPTS) {
                    // getAndIncrement returns the old count, so the first attempt runs at once and
                    // each later one waits INTERVAL_MILLIS. Five attempts spend 4 × 1000 = 4000 ms
                    // sleeping, plus call time.
                    if (attempts.getAndIncrement() > 0) {
                        try {
                            Thread.sleep(INTERVAL_MILLIS);
                        } catch (InterruptedException e) {
                            // An interrupt stops the loop. The last result then becomes the end,
                            // or fetchResult is used when that result is still processing or
                            // missing.
                            break;
                        }
                    }
                    try {
                        result = createTask().call();
                    } catch (Exception e) {
                        OperateRuntime.logger.e("Poll {0} failed: {1}", apiUrl, e);
                        // A thrown call counts as an attempt with no result, so polling goes on.
                        result = null;
                    }
                    if (result != null && !isProcessing(result)) {
                        break;
                    }
                }
                // Example: results of code 2, then a network error, then code 0 stop at the third
                // attempt and end with code 0. Five code-2 results end with fetchResult(), which
                // runs on the worker thread.
                final AlResult<Void> end = result != null && !isProcessing(result) ? result : fetchResult();
                OperateRuntime.logger.v("Poll {0} ended after {1} attempts: {2}", apiUrl, attempts.get(), end);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(end);
                    }
                });
            }
        });
    }

    private static boolean isProcessing(AlResult<Void> result) {
        return result.code() == 2 || result.isNetworkError();
    }
}
