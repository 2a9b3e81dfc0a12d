package cn.m4399.operate.support.xbus;

import android.support.annotation.NonNull;

/**
 * A subscription of subscriber for target events.
 * <p>
 * Subscriptions config a subscriber to handle an event by id, which should be registered before harvest events.
 * </p>
 */
public class Subscription implements Comparable<Subscription> {
    int id;
    Subscriber subscriber;
    /**
     * -1 means no priority was set. toString then leaves it out, and it sorts after any priority
     * of 0 or more.
     */
    int priority = -1;
    boolean snapped;
    boolean active;
    ThreadMode threadMode = ThreadMode.MAIN;

    /**
     * Create an Instance of Subscription to config, initialize id and active.
     */
    public Subscription(Subscriber subscriber) {
        this.subscriber = subscriber;
        // Each subscription takes an id from a process-wide counter, and XBus keys its
        // subscription map by that id.
        this.id = AddressLocator.allocObjectId();
        this.active = true;
    }

    public Subscription priority(int level) {
        this.priority = level;
        return this;
    }

    public Subscription snap(boolean snap) {
        this.snapped = snap;
        return this;
    }

    public Subscription threadMode(ThreadMode threadMode) {
        this.threadMode = threadMode;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        String desc = "Subscription{subscriber=" + subscriber;
        desc += ", id=" + id;
        if (priority > -1) {
            desc += ", priority=" + priority;
        }
        if (snapped) {
            desc += ", snap=" + snapped;
        }
        desc += ", active=" + active;
        desc += ", threadMode=" + threadMode;
        desc += "}";
        return desc;
    }

    @Override
    public int compareTo(Subscription s) {
        // Negated so that Collections.sort puts the highest priority first, e.g. 5, then 1, then
        // -1.
        return -Integer.compare(this.priority, s.priority);
    }
}
