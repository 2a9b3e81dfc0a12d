/*
 * Exercises the XBus singleton: a subscriber registered under an XEventTag of event class and id
 * gets only the posted events that match both. Every test calls AlContext.init first, posts Ping
 * events carrying a payload set through data(...), and asserts on the toString of the list the
 * payloads were collected in. The bus outlives each test, so every test uses its own ids (1, 3, 4,
 * 5) to keep earlier registrations from catching its posts.
 */
package cn.m4399.operate.support.xbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.support.AlContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XBusTest {

    /**
     * A minimal concrete event; the int passed to XEvent is matched against the tag's id when
     * picking subscribers.
     */
    static class Ping extends XEvent {
        Ping(int id) {
            super(id);
        }
    }

    @Test
    public void deliversPostedEventToRegisteredSubscriber() {
        AlContext.init(RuntimeEnvironment.getApplication(), new AlContext.Options());
        final List<Object> got = new ArrayList<>();
        Subscriber subscriber = new Subscriber() {
            @Override
            public void onEvent(XEvent event) {
                got.add(event.data());
            }
        };
        XBus.singleton().register(new XEventTag(Ping.class, 1), subscriber);

        // Only id 1 matches the tag: the id 2 post is dropped and the post after unregister
        // reaches nobody, leaving one payload.
        XBus.singleton().post(new Ping(1).data("hello"));
        XBus.singleton().post(new Ping(2).data("not subscribed"));
        XBus.singleton().unregister(subscriber);
        XBus.singleton().post(new Ping(1).data("after unregister"));

        assertEquals("[hello]", got.toString());
    }

    /**
     * Builds a subscriber that appends each event's payload to got; the later tests share it.
     */
    private static Subscriber collect(final List<Object> got) {
        return new Subscriber() {
            @Override
            public void onEvent(XEvent event) {
                got.add(event.data());
            }
        };
    }

    @Test
    public void removingAStickyEventKeepsItsSubscribers() {
        AlContext.init(RuntimeEnvironment.getApplication(), new AlContext.Options());
        final List<Object> got = new ArrayList<>();
        Subscriber subscriber = collect(got);
        XBus.singleton().register(new XEventTag(Ping.class, 3), subscriber);

        XEvent sticky = new Ping(3).data("sticky");
        // The sticky post reaches the already registered subscriber; removing the sticky event
        // must not detach that subscriber, so the plain post still arrives, giving [sticky,
        // plain].
        XBus.singleton().postStickyEvent(sticky);
        XBus.singleton().removeStickyEvent(sticky);
        XBus.singleton().post(new Ping(3).data("plain"));
        XBus.singleton().unregister(subscriber);

        assertEquals("[sticky, plain]", got.toString());
    }

    @Test
    public void queuedDeliveriesSkipAnUnregisteredSubscriber() {
        AlContext.init(RuntimeEnvironment.getApplication(), new AlContext.Options());
        final List<Object> got = new ArrayList<>();
        Subscriber gone = collect(got);
        // MAIN_ORDERED queues delivery on the main looper instead of calling at once, so this post
        // is still pending when the subscriber is unregistered.
        XBus.singleton().register(new XEventTag(Ping.class, 4), new Subscription(gone).threadMode(ThreadMode.MAIN_ORDERED));
        XBus.singleton().post(new Ping(4).data("queued"));
        XBus.singleton().unregister(gone);
        // a snapped subscriber takes only the first of two queued posts
        XBus.singleton().registerSnap(new XEventTag(Ping.class, 5),
                new Subscription(collect(got)).threadMode(ThreadMode.MAIN_ORDERED));
        XBus.singleton().post(new Ping(5).data("first"));
        XBus.singleton().post(new Ping(5).data("second"));
        // Draining the looper runs every queued delivery at once; [first] shows the id 4 delivery
        // and the second id 5 delivery were both dropped.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[first]", got.toString());
    }
}
