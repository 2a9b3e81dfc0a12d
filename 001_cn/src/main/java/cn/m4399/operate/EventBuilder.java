/*
 * Collects an event name and a JSON object of parameters. report then sends them through
 * EventReporter.send as form fields: the common SDK params, event set to the name, and data set to
 * the parameters serialized as one JSON string. event and commit are aliases of name and report.
 */
package cn.m4399.operate;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;

/**
 * 带名称与参数的统计事件，如 new EventBuilder().name("init.check").param("issues", json).report()
 */
public class EventBuilder {
    /**
     * Defaults to the empty string, so reporting without a name still sends an event key.
     */
    private String name = "";
    private final JSONObject params = new JSONObject();

    public EventBuilder name(String name) {
        this.name = name;
        return this;
    }

    public EventBuilder event(String name) { return name(name); }

    public EventBuilder param(String key, Object value) {
        try {
            // JSONObject.put rejects non-finite numbers; such a value is logged and skipped, and
            // the builder stays usable.
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public EventBuilder intent(Intent intent) {
        // A null intent is recorded as an empty string rather than left out.
        return param("intent", intent == null ? "" : intent.toUri(0));
    }

    public EventBuilder error(Throwable error) {
        // String.valueOf turns a null error into the text null.
        return param("error", String.valueOf(error));
    }

    public EventBuilder source(String source) {
        return param("source", source);
    }

    public void report() {
        Map<String, String> body = new HashMap<>(SdkProvider.instance().commonParams());
        body.put("event", name);
        body.put("data", params.toString());
        EventReporter.send(body);
    }

    public void commit() { report(); }
}
