/*
 * Collects the method, URL, form fields or raw body, logger and recovery flag, then sends them
 * through HttpWorker. Method.openConnection reads url, recoverable and payload() straight from
 * this object. Both listener forms share run(), which executes on AlContext.executor() and posts
 * the Response to the main looper. There a Delivery turns the Response into an AlResult, carrying
 * either the raw Response or a ResponseModel filled from the JSON.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JULLogger;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An HTTP request builder. Every form of execute goes out through HttpWorker; the async forms run
 * on AlContext.executor() and call back on the main thread.
 */
public class Request {
    String url;
    final Method method;
    JULLogger logger = NetworkContext.networkLog;
    boolean recoverable = true;
    /**
     * Insertion-ordered, so fields go out in the order they were added; a repeated key keeps its
     * first position but takes its last value.
     */
    private final Map<String, String> form = new LinkedHashMap<>();
    /**
     * When set, payload() uses it in place of the form, even if form fields were also added.
     */
    private String raw;

    private Request(Method method) {
        this.method = method;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public Request api(String url) {
        this.url = url;
        return this;
    }

    public Request body(Map<String, String> params) {
        form.putAll(params);
        return this;
    }

    public Request body(String key, String value) {
        form.put(key, value);
        return this;
    }

    /* A body sent as it is, e.g. already encrypted. */
    public Request body(String raw) {
        this.raw = raw;
        return this;
    }

    public Request loggable(JULLogger logger) {
        if (logger != null) {
            this.logger = logger;
        }
        return this;
    }

    /* False: the URL's host is not swapped by DomainRecovery. */
    public Request recoverable(boolean recoverable) {
        this.recoverable = recoverable;
        return this;
    }

    public String url() {
        return url;
    }

    /**
     * Builds the bytes sent as the body, or appended to the query for GET and HEAD. Example:
     * fields a="x y" and b=null give a=x+y&b=, because URLEncoder writes a space as + and a null
     * value becomes empty.
     */
    byte[] payload() {
        try {
            if (raw != null) {
                return raw.getBytes("UTF-8");
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    void print() {
        logger.v("{0} {1}, body: {2}", method, url, raw != null ? raw : form);
    }

    /* Synchronous; call it off the main thread. */
    public Response execute() {
        return new HttpWorker().execute(this);
    }

    /* The raw response as data; success when HttpWorker's status is 0, with the HTTP code as code. */
    public void execute(final AlListener<Response> listener) {
        run(new Delivery() {
            @Override
            public void deliver(Response resp) {
                // A nonzero HttpWorker status fails with that status as the code; on success the
                // code is the HTTP code instead.
                if (resp.code() != 0) {
                    listener.onFinished(new AlResult<>(resp.code(), false, failure(resp), resp));
                    return;
                }
                JSONObject root = resp.json();
                String msg = root != null ? root.optString("message", "") : "";
                listener.onFinished(new AlResult<>(resp.httpCode(), true, msg, resp));
            }
        });
    }

    /**
     * The response JSON is checked by the model's isSuccess(httpCode, root); on success the model
     * parses root.result (the root when there is none). The model is the data in every case; the
     * code and message come from the JSON's code and message when present.
     */
    public <T extends ResponseModel> void execute(final Class<T> clazz, final AlListener<T> listener) {
        run(new Delivery() {
            @Override
            public void deliver(Response resp) {
                // The model is created before any check so that the listener gets one even on
                // failure; the checks below allow for it being null.
                T model = Reflect.newInstance(clazz);
                JSONObject root = resp.json();
                if (resp.code() != 0 || root == null) {
                    // A transport error keeps its own status. A body that is not a JSON object
                    // becomes 183, which is written back into the response so the failure message
                    // shows it too.
                    int code = resp.code() != 0 ? resp.code() : 183;
                    listener.onFinished(new AlResult<>(code, false, failure(resp.status(code)), model));
                    return;
                }
                // Example: a body {"code":5,"message":"m"} with HTTP 200 gives code 5 and message
                // m; without a code field, the code is 200.
                int code = root.optInt("code", resp.httpCode());
                String msg = root.optString("message", "");
                if (model != null && model.isSuccess(resp.httpCode(), root)) {
                    JSONObject result = root.optJSONObject("result");
                    model.parse(result != null ? result : root);
                    listener.onFinished(new AlResult<>(code, true, msg, model));
                } else {
                    listener.onFinished(new AlResult<>(code, false, msg, model));
                }
            }
        });
    }

    /**
     * Formats the m4399_network_error string, passing the HttpWorker status and the HTTP code as
     * its arguments.
     */
    private static String failure(Response resp) {
        return Res.getString(Res.string("m4399_network_error"), resp.code(), resp.httpCode());
    }

    private interface Delivery {
        void deliver(Response resp);
    }

    private void run(final Delivery delivery) {
        // Created on the calling thread but bound to the main looper, so deliveries reach the main
        // thread whichever thread called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        AlContext.executor().execute(new Runnable() {
            @Override
            public void run() {
                final Response resp = execute();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        delivery.deliver(resp);
                    }
                });
            }
        });
    }
}
