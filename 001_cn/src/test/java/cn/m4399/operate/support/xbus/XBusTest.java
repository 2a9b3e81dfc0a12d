package cn.m4399.operate.support.xbus;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.support.AlContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XBusTest {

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

        XBus.singleton().post(new Ping(1).data("hello"));
        XBus.singleton().post(new Ping(2).data("not subscribed"));
        XBus.singleton().unregister(subscriber);
        XBus.singleton().post(new Ping(1).data("after unregister"));

        assertEquals("[hello]", got.toString());
    }
}
