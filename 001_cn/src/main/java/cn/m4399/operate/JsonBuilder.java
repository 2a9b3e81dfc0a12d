/*
 * Accumulates fields into one JSONObject through chained calls, each of which wraps put and logs a
 * JSONException instead of throwing. send reports the object through ReportSender under
 * OneKeyEvent's event name, and build returns the same live object rather than a copy.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a report's JSON; send() reports it as a one-key event, with event(...) as its action.
 */
public class JsonBuilder {
    private final JSONObject json = new JSONObject();

    public JsonBuilder put(String key, Object value) {
        try {
            // A null value removes the key, as JSONObject.put does.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JsonBuilder field(String key, Object value) {
        return put(key, value);
    }

    public JsonBuilder type(String type) {
        return put("type", type);
    }

    public JsonBuilder event(String action) {
        return put("action", action);
    }

    public JsonBuilder result(AlResult<?> result) {
        // data is stored through String.valueOf, so a null payload becomes the text null.
        return put("code", result.code()).put("msg", result.message()).put("data", String.valueOf(result.data()));
    }

    public JsonBuilder params(String sdk, String ver, String mnc, String appId) {
        // Writes the same four keys as EventBase.params, so both event styles carry these fields
        // alike.
        return put("sdk", sdk).put("sdkVer", ver).put("mnc", mnc).put("appId", appId);
    }

    public JSONObject build() {
        return json;
    }

    public void send() {
        ReportSender.send(OneKeyEvent.EVENT_NAME, json);
    }
}
