/*
 * Queues posts and drains them in handleMessage on the given looper's thread.
 */
package cn.m4399.operate.support.xbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Delivers on the looper's thread, in order. One message drains the queue for at most
 * maxMillisInHandler, then hands the rest to a new message so the thread stays responsive.
 */
final class HandlerPoster extends Handler implements Poster {
    private final PendingPostQueue queue = new PendingPostQueue();
    private final int maxMillisInHandler;
    /**
     * True from the first enqueued post until a drain finds the queue empty. It stays true across
     * the re-sent message, so enqueue sends no second message.
     */
    private boolean handlerActive;

    HandlerPoster(Looper looper, int maxMillisInHandler) {
        super(looper);
        this.maxMillisInHandler = maxMillisInHandler;
    }

    @Override
    public void enqueue(Subscription sub, XEvent event) {
        synchronized (this) {
            queue.offer(PendingPost.obtain(sub, event));
            if (!handlerActive) {
                handlerActive = true;
                sendMessage(obtainMessage());
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        long started = SystemClock.uptimeMillis();
        while (true) {
            PendingPost post;
            synchronized (this) {
                post = queue.poll();
                if (post == null) {
                    handlerActive = false;
                    return;
                }
            }
            XBus.singleton().deliverPending(post);
            // Example with a budget of 10 ms and deliveries of 4 ms each: after the third delivery
            // 12 ms have passed. The remaining posts then wait for a new message, so the looper
            // can run other work in between.
            if (SystemClock.uptimeMillis() - started >= maxMillisInHandler) {
                sendMessage(obtainMessage());
                return;
            }
        }
    }
}
