/*
 * Maps each HTTP verb to a number and opens a configured HttpURLConnection for a Request. GET and
 * HEAD carry the payload in the query string. POST writes it as a form body, so a POST request has
 * already been sent when the connection is returned.
 */
package cn.m4399.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP methods; each opens the connection for a request: method, headers, timeouts and body.
 */
public enum Method {
    GET(0), POST(1), HEAD(2);

    private static final int TIMEOUT_MILLIS = 15000;
    private final int value;

    Method(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    HttpURLConnection openConnection(Request req) throws IOException {
        if (req.recoverable) {
            // This rewrites the request's own url, so the swapped host stays for any later use of
            // the same request.
            req.url = NetworkContext.recovery().lookup(req.url);
        }
        byte[] body = req.payload();
        String url = req.url;
        if (this != POST && body.length > 0) {
            // Example: a url ending /a?x=1 with payload k=v becomes /a?x=1&k=v, and a url ending
            // /a becomes /a?k=v.
            url += (url.contains("?") ? "&" : "?") + new String(body, "UTF-8");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(name());
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setRequestProperty("User-Agent", Headers.userAgent());
        if (this == POST) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
        }
        return conn;
    }
}
