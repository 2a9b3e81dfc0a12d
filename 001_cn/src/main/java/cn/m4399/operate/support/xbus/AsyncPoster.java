/*
 * Runs deliveries on the bus executor: enqueue wraps the pair in a pooled PendingPost, queues it
 * and submits this runnable once per post, and each run takes one post and hands it to
 * XBus.deliverPending.
 */
package cn.m4399.operate.support.xbus;

import cn.m4399.operate.support.AlContext;

class AsyncPoster implements Poster, Runnable {
    private final PendingPostQueue queue;

    public AsyncPoster() {
        queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription sub, XEvent event) {
        PendingPost pd = PendingPost.obtain(sub, event);
        queue.offer(pd);
        XBus.singleton().executor.execute(this);
    }

    @Override
    public void run() {
        PendingPost pd = queue.poll();
        // Each run takes at most one post, so a run that finds the queue empty only logs.
        if (null == pd) {
            AlContext.supportLog.v("No pending post available");
            return;
        }
        XBus.singleton().deliverPending(pd);
    }
}
