/*
 * Routes events from publishers to registered subscribers. register stores a Subscription under
 * its id and adds that id to the list for the tag's event id; post queues the event in per-thread
 * state and, unless that thread is already draining, drains the queue through
 * deliverToSubscriptions. That method resolves ids to live subscriptions, sorts them by priority
 * and hands each to invokeByThreadMode, which runs the handler inline or queues it on the main,
 * background or async poster, and those posters return through deliverPending. Sticky events are
 * stored per id and handed to later registrations whose tag is sticky, and snapped subscriptions
 * unregister after their first handled event.
 */
package cn.m4399.operate.support.xbus;

import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * The event bus use pub/sub pattern, which is simple to use but power.
 * <p/>
 * 核心类，事件总线。负责事件的发布、注册管理、订阅管理。
 */
public class XBus {
    // Singleton.
    private static final XBus INSTANCE = new XBus();
    // 粘性事件。已发布过一次的被存储在本地列表中，之后每次注册时检查并调用。
    private final Map<Integer, XEvent> stickyEvents = new ConcurrentHashMap<>();
    // 注册的所有订阅信息。
    private final Map<Integer, Subscription> subscriptions = new ConcurrentHashMap<>();
    // 订阅与eventId的映射，用于快速通过事件找到所有订阅者。
    private final Map<Integer, List<Integer>> subscriptionIdsByEventId = new ConcurrentHashMap<>();
    // The thread pool to support asynchronous event delivery.
    final Executor executor = AlContext.executor();
    /**
     * Takes MAIN deliveries made off the main thread and every MAIN_ORDERED delivery.
     */
    private final Poster mainThreadPoster = new HandlerPoster(Looper.getMainLooper(), 10);
    /**
     * Takes BACKGROUND deliveries made from the main thread.
     */
    private final Poster backgroundPoster = new BackgroundPoster();
    /**
     * Takes every ASYNC delivery; each enqueue submits one task to executor.
     */
    private final Poster asyncPoster = new AsyncPoster();
    // 本地线程变量
    private final ThreadLocal<PostingThreadState> postingThreadState = new ThreadLocal<PostingThreadState>() {
        @Override
        protected PostingThreadState initialValue() {
            // Each thread gets its own queue and flags, so a post made from inside a handler is
            // queued rather than delivered recursively.
            return new PostingThreadState();
        }
    };

    private XBus() {
    }

    /**
     * 投递指定id的粘性事件到给定订阅者上。
     */
    private void postStickyTo(int eventId, Subscription sub) {
        XEvent sticky = stickyEvents.get(eventId);
        if (null != sticky) {
            // The thread mode is judged against the thread calling register, not any posting
            // thread.
            invokeByThreadMode(sub, sticky, isMainThread());
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 取事件总线实例。
     */
    public static XBus singleton() {
        return INSTANCE;
    }

    /**
     * 取消指定的事件的分发执行（仅在该事件的事件处理已在调用流程里调用，且事件处理为发布线程执行时有效）
     */
    public void cancelEventDelivery(XEvent event) {
        // A cancel takes effect only when a POSTING handler calls it for the event it is handling,
        // from inside the drain on this thread; any other call logs and leaves canceled false.
        PostingThreadState postingState = postingThreadState.get();
        if (null == postingState) {
            AlContext.supportLog.e("currentPostingThreadState not exist");
            return;
        }

        boolean canceled = false;
        if (!postingState.posting) {
            AlContext.supportLog.e("This method may only be called from inside event handling methods on the posting thread");
        } else if (null == event) {
            AlContext.supportLog.e("Event may not be null");
        } else if (postingState.event != event) {
            AlContext.supportLog.e("Only the currently handled event may be aborted");
        } else if (postingState.subscription.threadMode != ThreadMode.POSTING) {
            AlContext.supportLog.e("Event handlers may only abort the incoming event");
        } else {
            canceled = true;
        }
        // deliverToSubscriptions reads this right after the handler returns and then clears it, so
        // a successful cancel stops lower-priority subscriptions.
        postingState.canceled = canceled;
    }

    /**
     * 发布指定事件，事件订阅者将同步或异步处理此事件。
     *
     * @param event 要投递的事件
     */
    public void post(@NonNull XEvent event) {
        AlContext.supportLog.v("[Post] {0}", event);
        PostingThreadState postingState = postingThreadState.get();
        if (postingState == null) {
            return;
        }

        List<XEvent> eventQueue = postingState.eventQueue;
        // The event is queued first: if this thread is already draining, it waits until the
        // current event finishes and is not delivered nested.
        eventQueue.add(event);

        if (!postingState.posting) {
            // Captured once per drain and used for every event delivered in it.
            postingState.mainThread = isMainThread();
            postingState.posting = true;

            if (postingState.canceled) {
                AlContext.supportLog.v("Internal error. Abort state was not reset");
                return;
            }
            try {
                // remove(0) keeps events in the order they were posted, including ones posted by
                // handlers during the drain.
                while (!eventQueue.isEmpty()) {
                    handleUndelivered(eventQueue.remove(0), postingState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reset in finally so the next post on this thread starts a new drain even after
                // an exception.
                postingState.posting = false;
                postingState.mainThread = false;
            }
        }
    }

    /**
     * 设置一个粘性事件，这种事件可显式移除。已发布的事件如果之后有订阅者订阅了该事件，则会立即被分发。
     *
     * @param event 设置的粘性事件
     */
    public void postStickyEvent(@NonNull XEvent event) {
        // The flag sits on the event's tag object, so events built from the same XEventTag share
        // it.
        event.tag.stickyFlag = true;

        synchronized (stickyEvents) {
            // Keyed by id, so a newer sticky event with the same id replaces the older one.
            stickyEvents.put(event.id, event);
        }

        post(event);
    }

    /**
     * 订阅一个给定的目标事件
     *
     * @param tag        事件标签，描述本次订阅的事件是什么
     * @param subscriber 事件订阅者，处理事件
     */
    public XBus register(XEventTag tag, Subscriber subscriber) {
        // Each call creates a Subscription with a fresh id, so registering one subscriber twice
        // for an event gives two deliveries of it.
        return register(tag, new Subscription(subscriber));
    }

    /**
     * 订阅一个给定的目标事件，并且只有第一次分发有效。
     *
     * @param tag        事件标签，描述本次订阅的事件是什么
     * @param subscriber 事件订阅者，处理事件
     */
    public XBus registerSnap(XEventTag tag, Subscriber subscriber) {
        Subscription sub = new Subscription(subscriber);
        // invokeSubscriber unregisters a snapped subscriber after its first handled event, which
        // removes all of that subscriber's subscriptions.
        sub.snapped = true;
        return register(tag, sub);
    }

    /**
     * 移除一个粘性事件。如果已有订阅者收过此事件，则不再同步给之后的新订阅者。
     */
    public void removeStickyEvent(XEvent event) {
        AlContext.supportLog.v("[Remove sticky event] {0}", event);
        synchronized (this) {
            int id = event.id;
            // Subscriptions for this id stay; later posts of it still reach them.
            stickyEvents.remove(id);
        }
    }

    /**
     * 注销指定的订阅者的所有事件订阅。
     * {@code subscribers} 指定要注销的订阅者们
     */
    public synchronized XBus unregister(@NonNull Subscriber... subscribers) {
        // An empty argument list changes nothing.
        if (subscribers.length == 0) {
            return this;
        }

        // 更新所有订阅者，移除给定的订阅者。
        for (Map.Entry<Integer, Subscription> entry : subscriptions.entrySet()) {
            // Matching is by reference, and every subscription of a matched subscriber is removed,
            // whatever event id it was registered for.
            Subscription sub = entry.getValue();
            for (Subscriber s : subscribers) {
                if (s == sub.subscriber) {
                    int id = sub.id;
                    // Inactive, so deliveries already queued on a poster skip it. Stale ids in
                    // subscriptionIdsByEventId are pruned at the next delivery for that event.
                    sub.active = false;
                    subscriptions.remove(id);
                    AlContext.supportLog.v("[Unregister] Remove subscription, id({0}), {1}", id, s);
                }
            }
        }

        return this;
    }

    // 寻找给定事件的所有订阅者，如果找到则分发，否则返回false.
    private boolean deliverToSubscriptions(XEvent event, PostingThreadState postingState) {
        // No id list for the event means no registration, so the result is false.
        List<Integer> subsIds = subscriptionIdsByEventId.get(event.id);
        if (null == subsIds) {
            return false;
        }

        List<Subscription> subs = new ArrayList<>();
        for (Integer id : subsIds) {
            Subscription s = subscriptions.get(id);
            if (null != s) {
                subs.add(s);
            } else {
                AlContext.supportLog.v("Subscription not exist, but it's id({0}) in SubscriptionsByEid, so remove it", id);
                // The list is a CopyOnWriteArrayList, so removing here does not disturb this loop;
                // id is an Integer, so remove drops the matching value, not an index.
                subsIds.remove(id);
            }
        }

        if (subs.isEmpty()) {
            return false;
        }
        // 按优先级顺序从高到底进行分发，方便处理事件进一步取消分发。
        Collections.sort(subs);

        // compareTo sorts by descending priority and the stable sort keeps registration order for
        // ties: priorities 5, -1, 5 run as 5, 5, -1.
        boolean delivered = false;
        for (Subscription sub : subs) {
            // Set so cancelEventDelivery can check that its caller is the handler now running.
            postingState.event = event;
            postingState.subscription = sub;
            boolean canceled;
            try {
                invokeByThreadMode(sub, event, postingState.mainThread);
                // True once the handler ran or was queued on a poster, not only when it finished.
                delivered = true;
                canceled = postingState.canceled;
            } catch (Exception e) {
                e.printStackTrace();
                // A throwing subscriber is logged and never counts as a cancel, so delivery moves
                // to the next subscription.
                canceled = false;
            } finally {
                postingState.event = null;
                postingState.subscription = null;
                // Cleared every time so a cancel cannot carry over to the next subscription or
                // event.
                postingState.canceled = false;
            }
            // has delivered, return at once if canceled, or continues delivery.
            if (canceled) {
                return true;
            }
        }
        return delivered;
    }

    /**
     * 订阅一个给定的目标事件
     *
     * @param tag 事件标签，描述本次订阅的事件是什么
     * @param sub 订阅者配置，用于描述订阅行为，比如优先级等
     */
    public XBus register(XEventTag tag, Subscription sub) {
        // Subscriptions match events whose segment plus offset equals this id.
        final int eventId = tag.id();
        int id = sub.id;

        synchronized (this) {
            // Set back to true so a Subscription object that was unregistered can be registered
            // again.
            sub.active = true;
            subscriptions.put(id, sub);
            // 更新订阅关系
            List<Integer> subs = subscriptionIdsByEventId.get(eventId);
            if (null != subs) {
                subs.add(id);
            } else {
                // Copy-on-write lets deliverToSubscriptions iterate and prune while another thread
                // registers.
                subs = new CopyOnWriteArrayList<>();
                subs.add(id);
                subscriptionIdsByEventId.put(eventId, subs);
            }
            // 是否需要分发粘性事件
            if (tag.stickyFlag) {
                // Hands over the stored event only if one exists for this id; runs while this XBus
                // is locked.
                postStickyTo(eventId, sub);
            }
        }

        AlContext.supportLog.v("[Register] XEvent{id={0}} {1}, num(XEvent):{2}, num(Subscription): {3}",
                eventId, sub, subscriptionIdsByEventId.size(), subscriptions.size());
        return this;
    }

    /**
     * 订阅一个给定的目标事件，并且只有第一次分发有效。
     *
     * @param tag 事件标签，描述本次订阅的事件是什么
     * @param sub 订阅者配置，用于描述订阅行为，比如优先级等
     */
    public XBus registerSnap(XEventTag tag, Subscription sub) {
        sub.snapped = true;
        return register(tag, sub);
    }

    /**
     * Called by the posters on their own threads; the holder goes back to the pool before the
     * call, so only the two locals are used afterwards.
     */
    void deliverPending(PendingPost post) {
        XEvent event = post.event;
        Subscription sub = post.subscription;
        PendingPost.recycle(post);
        // Skips subscriptions unregistered after their post was queued.
        if (sub.active) {
            invokeSubscriber(event, sub);
        }
    }

    void invokeSubscriber(XEvent event, Subscription sub) {
        AlContext.supportLog.v("[Invoke] {0}, {1}", event, sub);
        // 调用订阅方法处理事件
        sub.subscriber.onEvent(event);
        // 快照消费后注销该订阅者
        if (sub.snapped) {
            // unregister locks this XBus and removes every subscription of this subscriber, not
            // only this one.
            unregister(sub.subscriber);
        }
    }

    private void handleUndelivered(XEvent event, PostingThreadState postingState) throws Error {
        boolean delivered = deliverToSubscriptions(event, postingState);
        // Not delivered covers no registration, only stale ids, and every handler throwing.
        if (!delivered) {
            if (event.tag.stickyFlag) {
                AlContext.supportLog.e("Sticky event now mismatch subscriber,  " + event);
            } else {
                AlContext.supportLog.e("No subscribers registered for " + event);
            }
        }
    }

    /**
     * POSTING runs inline; MAIN runs inline only on the main thread; MAIN_ORDERED always queues on
     * the main poster; BACKGROUND queues only when called from the main thread; ASYNC always
     * queues on the executor.
     */
    private void invokeByThreadMode(Subscription sub, XEvent event, boolean isMainThread) {
        switch (sub.threadMode) {
            case POSTING:
                invokeSubscriber(event, sub);
                break;
            case MAIN:
                if (isMainThread) {
                    invokeSubscriber(event, sub);
                } else {
                    mainThreadPoster.enqueue(sub, event);
                }
                break;
            case MAIN_ORDERED:
                mainThreadPoster.enqueue(sub, event);
                break;
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.enqueue(sub, event);
                } else {
                    invokeSubscriber(event, sub);
                }
                break;
            case ASYNC:
                asyncPoster.enqueue(sub, event);
                break;
            default:
                AlContext.supportLog.e("Unknown thread mode: " + sub.threadMode);
        }
    }

    /**
     * Synchronized like register and unregister, so the logged ids and per-event lists come from
     * one consistent moment.
     */
    private synchronized void dump() {
        AlContext.supportLog.v("======");
        Set<Integer> subs = this.subscriptions.keySet();
        AlContext.supportLog.v("Subscription set: {0}", subs);
        AlContext.supportLog.v("SubscriptionByEid: ");
        for (Map.Entry<Integer, List<Integer>> eid : subscriptionIdsByEventId.entrySet()) {
            AlContext.supportLog.v("\t {0}: {1}", eid.getKey(), Arrays.toString(eid.getValue().toArray()));
        }
        AlContext.supportLog.v("======");
    }

    /**
     * One per thread: eventQueue holds events awaiting the drain, posting marks a drain in
     * progress, and event, subscription and canceled describe the handler running now.
     */
    static final class PostingThreadState {
        final List<XEvent> eventQueue = new ArrayList<>();
        boolean posting;
        boolean mainThread;
        Subscription subscription;
        XEvent event;
        boolean canceled;
    }
}
