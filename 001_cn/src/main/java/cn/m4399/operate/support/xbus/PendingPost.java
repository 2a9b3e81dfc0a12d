/*
 * Carries one event and its subscription from a poster's queue to XBus.deliverPending, and reuses
 * holders through a shared pool locked on the pool list; next links holders inside a queue.
 */
package cn.m4399.operate.support.xbus;

import java.util.ArrayList;
import java.util.List;

final class PendingPost {
    private static final List<PendingPost> pool = new ArrayList<>();
    XEvent event;
    Subscription subscription;
    PendingPost next;

    private PendingPost(XEvent event, Subscription sub) {
        this.event = event;
        this.subscription = sub;
    }

    static PendingPost obtain(Subscription sub, XEvent event) {
        synchronized (pool) {
            int len = pool.size();
            if (len > 0) {
                PendingPost pi = pool.remove(len - 1);
                pi.event = event;
                pi.subscription = sub;
                // Reset next so a reused holder carries no link left over from its previous queue.
                pi.next = null;
                return pi;
            }
        }
        return new PendingPost(event, sub);
    }

    static void recycle(PendingPost holder) {
        // References are cleared first so a pooled holder keeps no event or subscriber reachable;
        // once the pool holds 10000 holders, further ones are dropped.
        holder.event = null;
        holder.subscription = null;
        holder.next = null;

        synchronized (pool) {
            // Don't let the pool grow indefinitely
            if (pool.size() < 10000) {
                pool.add(holder);
            }
        }
    }
}
