/*
 * Wraps an EventBuilder named by key and tagged with the order number. The with methods add a
 * result's code and msg or merge a summary's keys. begin sends the event and marks the start time,
 * and commit sends it with the milliseconds elapsed since that mark.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * One face verification event of an order. begin() reports a stage's start and remembers the
 * time; commit() reports a stage with the time passed since the last begin.
 */
class FaceVerifyEvent {
    /**
     * This field is static, so it is shared by all instances and orders: a begin on any event
     * resets the timer that every later commit measures from.
     */
    private static long lastBegin;
    private final EventBuilder event;

    private FaceVerifyEvent(String key, FaceVerifyOrder order) {
        // A null order still produces an event, with an empty order_no.
        event = new EventBuilder().event(key).param("order_no", order == null ? "" : order.orderNo);
    }

    static FaceVerifyEvent of(String key, FaceVerifyOrder order) {
        return new FaceVerifyEvent(key, order);
    }

    FaceVerifyEvent with(AlResult<?> result) {
        event.param("code", result.code()).param("msg", result.message());
        return this;
    }

    FaceVerifyEvent with(JSONObject summary) {
        // Keys copied from the summary overwrite any params of the same name already set.
        for (Iterator<String> keys = summary.keys(); keys.hasNext(); ) {
            String key = keys.next();
            event.param(key, summary.opt(key));
        }
        return this;
    }

    void begin() {
        lastBegin = System.currentTimeMillis();
        event.commit();
    }

    void commit() {
        // Before any begin, lastBegin is 0 and no elapsed key is added. For example, a begin at
        // 1000 ms and a commit at 1350 ms give elapsed 350.
        if (lastBegin > 0) {
            event.param("elapsed", System.currentTimeMillis() - lastBegin);
        }
        event.commit();
    }
}
