/*
 * Sends two fixed event ids through EventReporter, both with the same JSON payload. The payload is
 * built at send time from the current BindPhoneReportParams.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the bind-phone page's open and success events with {@link BindPhoneReportParams}.
 */
public class BindPhoneReporter {
    private static final int EVENT_OPEN = 160;
    private static final int EVENT_SUCCESS = 161;

    public static void reportOpen() {
        EventReporter.report(EVENT_OPEN, params());
    }

    public static void reportSuccess() {
        EventReporter.report(EVENT_SUCCESS, params());
    }

    private static String params() {
        JSONObject json = new JSONObject();
        try {
            // Each id is resolved to its string through Res only when it is non-zero; source 0
            // gives {"source":"", ...}.
            json.put("source", BindPhoneReportParams.source == 0 ? "" : Res.getString(BindPhoneReportParams.source));
            json.put("state", BindPhoneReportParams.state == 0 ? "" : Res.getString(BindPhoneReportParams.state));
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
