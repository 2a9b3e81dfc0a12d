/*
 * Hands out numeric ids for the event bus: a base segment per event class, which XEventTag adds to
 * an event's offset, and a running counter that gives each Subscription its id.
 */
package cn.m4399.operate.support.xbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AddressLocator {
    private static final Map<String, Integer> classSegments = new ConcurrentHashMap<>();
    private static final AtomicInteger objectIdCounter = new AtomicInteger(0);

    public static int allocClassSegment(Class<?> clz) {
        String clzName = clz.getName();
        synchronized (classSegments) {
            Integer segment = classSegments.get(clzName);
            if (null == segment) {
                // Names containing PublicEvent share segment 0; other classes get (map size + 1) *
                // 100 + 1000, so the first class recorded in an empty map gets 1100 and the next
                // 1200.
                segment = clzName.contains("PublicEvent") ? 0 : (classSegments.size() + 1) * 100 + 1000;
                classSegments.put(clzName, segment);
            }
            return segment;
        }
    }

    public static int allocObjectId() {
        synchronized (objectIdCounter) {
            return objectIdCounter.getAndAdd(1);
        }
    }
}
