/*
 * Base for named report events. It collects string parameters in insertion order and exposes them
 * as a JSONObject, while record and params fill fixed keys and return the event for chaining.
 */
package cn.m4399.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A report event: string params under an event name, sent by ReportSender.
 */
public abstract class EventBase {
    private final Map<String, String> params = new LinkedHashMap<>();

    public abstract String getEventName();

    public void put(String key, String value) {
        params.put(key, value);
    }

    /**
     * The four keys are written together, and a repeated call overwrites them because the map
     * keeps one value per key.
     */
    public EventBase record(String type, String result, String msg, String api) {
        put("type", type);
        put("result", result);
        put("msg", msg);
        put("api", api);
        return this;
    }

    /**
     * The carrier SDK, its version, the SIM's MNC and the app id; returns the event for chaining.
     */
    public OneKeyEvent params(String sdk, String ver, String mnc, String appId) {
        put("sdk", sdk);
        put("sdkVer", ver);
        put("mnc", mnc);
        put("appId", appId);
        // The cast requires the concrete event to be a OneKeyEvent; any other subclass gets a
        // ClassCastException here, after the four keys are already stored.
        return (OneKeyEvent) this;
    }

    public JSONObject getParams() {
        // Builds a new JSONObject on each call, so later put calls do not show up in an object
        // already returned.
        return new JSONObject(params);
    }
}
