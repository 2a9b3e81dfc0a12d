/*
 * Carries what HttpWorker got back: its status, the HTTP code, headers, whether the body was
 * complete, the body bytes and the content length. The setters return this so they can be chained,
 * and callers read the result through code(), httpCode(), data() and json().
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.log.JULLogger;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * The outcome of a request. code() is HttpWorker's status: 0 OK, 181 (401/403), 182 (other 4xx/5xx),
 * 183 (invalid response), 184 (unknown host / no connection), 185 (I/O error), 187 (timeout).
 * HttpWorker fills it through the package-private setters.
 */
public class Response {
    private int status;
    private int httpCode;
    /**
     * These defaults keep an unfilled response usable, with no headers and an empty body; for that
     * body json() returns null.
     */
    private Map<String, String> headers = Collections.emptyMap();
    private boolean complete;
    private byte[] body = new byte[0];
    private int contentLength;

    Response status(int status) {
        this.status = status;
        return this;
    }

    Response httpCode(int httpCode) {
        this.httpCode = httpCode;
        return this;
    }

    Response headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    Response complete(boolean complete) {
        this.complete = complete;
        return this;
    }

    Response body(byte[] body, int contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    void print(JULLogger logger) {
        logger.v("Response: status {0}, http {1}, complete {2}, length {3}, headers {4}, body: {5}",
                status, httpCode, complete, contentLength, headers, new String(body));
    }

    public int code() {
        return status;
    }

    public int httpCode() {
        return httpCode;
    }

    public byte[] data() {
        // Returns the stored array itself, so a caller's changes to it show in later json() calls.
        return body;
    }

    /* The body as JSON; null when it is not a JSON object. */
    public JSONObject json() {
        try {
            return new JSONObject(new String(body, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
