/*
 * Queues posts and runs itself on the XBus executor to deliver them one after another.
 */
package cn.m4399.operate.support.xbus;

/**
 * Delivers on one executor thread at a time, in order.
 */
final class BackgroundPoster implements Runnable, Poster {
    private final PendingPostQueue queue = new PendingPostQueue();
    /**
     * Guarded by this. It is true while a run is submitted or draining, so at most one run is
     * active at a time.
     */
    private boolean running;

    @Override
    public void enqueue(Subscription sub, XEvent event) {
        synchronized (this) {
            queue.offer(PendingPost.obtain(sub, event));
            if (!running) {
                running = true;
                XBus.singleton().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            PendingPost post;
            synchronized (this) {
                post = queue.poll();
                if (post == null) {
                    // Cleared under the same lock that enqueue takes, so a post added after this
                    // point starts a new run instead of being left in the queue.
                    running = false;
                    return;
                }
            }
            XBus.singleton().deliverPending(post);
        }
    }
}
