/*
 * Posts statistics events to a single endpoint. report builds the form from the common SDK params
 * plus event_id and data. send stamps the current time and fires the request asynchronously, only
 * logging the outcome. The reportWithData, reportData and reportCode variants all lead to report,
 * while EventBuilder calls send directly with its own event and data fields.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

/**
 * 统计事件上报：按编号上报，可附带 JSON 数据，发往统计服务的事件接口，结果只记日志
 */
public class EventReporter {
    static final String EVENT_URL = "https://api.sdk.example/openapiv2/event-report.html";

    public static void report(int event) {
        report(event, "");
    }

    public static void report(int event, String data) {
        Map<String, String> params = new HashMap<>(SdkProvider.instance().commonParams());
        params.put("event_id", String.valueOf(event));
        // A null data becomes an empty string, so the field is always present.
        params.put("data", data == null ? "" : data);
        send(params);
    }

    public static void reportWithData(int event, String data) { report(event, data); }

    public static void reportData(int event, String data) { report(event, data); }

    public static void reportCode(int event) { report(event); }

    /* EventBuilder's named events share the same endpoint. */
    static void send(Map<String, String> params) {
        // send writes time into the map it is given, so that map must be mutable; both callers
        // here pass a fresh HashMap.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        Request.post()
                .api(EVENT_URL)
                .body(params)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // The outcome is neither retried nor returned to any caller; this log line
                        // is its only trace.
                        ActionRouter.logger.v("event report {0}: {1}", result.code(), result.message());
                    }
                });
    }
}
