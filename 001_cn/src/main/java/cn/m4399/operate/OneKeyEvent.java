/*
 * Builds a one-key login report event whose fluent setters return this type, and times it. start()
 * stamps the clock, and report() adds the elapsed milliseconds as "tc" before sending. If report()
 * runs without start(), startTime is 0 and "tc" holds the full current epoch time.
 */
package cn.m4399.operate;

public class OneKeyEvent extends EventBase {
    public static final String EVENT_NAME = "onekey_report_event";
    public static final String PRE_LOGIN = "pre_login";
    public static final String CHECK_PHONE = "check_phone";
    public static final String LOGIN = "login";
    private long startTime;

    @Override
    public OneKeyEvent record(String type, String result, String msg, String api) {
        super.record(type, result, msg, api);
        return this;
    }

    public OneKeyEvent withAction(String action) {
        put("action", action);
        return this;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    public void report() {
        put("tc", String.valueOf(System.currentTimeMillis() - startTime));
        ReportSender.send(getEventName(), getParams());
    }

    public OneKeyEvent start() {
        this.startTime = System.currentTimeMillis();
        return this;
    }
}
