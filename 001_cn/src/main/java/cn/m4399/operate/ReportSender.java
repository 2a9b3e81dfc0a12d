/*
 * Sends a report without waiting on it: the event name, the app's package name and the params as
 * one JSON string go into a POST body, and the callback only logs the outcome.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import org.json.JSONObject;

/**
 * Posts one SDK report event (name and JSON params) to the report endpoint; the answer is only
 * logged.
 */
public class ReportSender {
    static final String REPORT_URL = "https://api.sdk.example/onekey/report";

    /**
     * String.valueOf turns a null params object into the text "null", so the data field is always
     * sent; event is final because the listener logs it after the request returns.
     */
    public static void send(final String event, JSONObject params) {
        Request.post()
                .api(REPORT_URL)
                .body("event", event)
                .body("package", App.packageName())
                .body("data", String.valueOf(params))
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        AlLog.v("Report %s: %s, %s", event, result.code(), result.message());
                    }
                });
    }
}
