/*
 * Runs one HTTP request on the caller's thread and turns the outcome into a Response. The
 * request's method opens the connection. The response code is reported to
 * NetworkContext.recovery() and classified. Then the headers and, where the protocol allows one,
 * the whole body are read into memory. IOException and its subtypes are caught and end as status
 * codes on the Response.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpWorker {
    private static final int STATUS_CONTINUE = 100;
    private static final int BUFFER_SIZE = 16 << 10;

    public Response execute(Request req) {
        req.print();

        HttpURLConnection conn = null;
        try {
            conn = req.method.openConnection(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Response resp = new Response();
        // A null connection means openConnection threw or returned null. It ends as status 184,
        // the same status an UnknownHostException gets below.
        if (conn == null) {
            return resp.status(184);
        }

        ByteArrayOutputStream data = null;
        InputStream is = null;
        try {
            final int code = conn.getResponseCode();
            final int status = classifyStatus(code);

            // Every received code is reported, including error codes that return right after, so
            // the recovery layer sees successes as well as failures.
            NetworkContext.recovery().reportHttp(req.url, code);

            if (status != 0) {
                return resp.status(status).httpCode(code);
            }

            final Map<String, String> headers = new HashMap<>();
            // Only the first value of each header is kept. The null key that HttpURLConnection
            // uses for the status line is skipped.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }

            resp.headers(headers).httpCode(code);

            final boolean hasBody = hasBody(req.method.value(), code);
            if (!hasBody) {
                // There is no body for a HEAD request or for 1xx, 204 and 304 responses, so just
                // return.
                resp.status(0).complete(true);
                resp.print(req.logger);
                return resp;
            }

            if ((is = openStream(conn)) == null) {
                return resp.status(183);
            }

            data = new ByteArrayOutputStream();
            byte[] b = new byte[BUFFER_SIZE];
            int len;
            // The body is read to end of stream in 16 KiB chunks, so it is buffered in full
            // whatever Content-Length says.
            while ((len = is.read(b)) != -1) {
                data.write(b, 0, len);
            }

            resp.body(data.toByteArray(), conn.getContentLength()).complete(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            resp.status(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            resp.status(187);
        } catch (IOException e) {
            e.printStackTrace();
            resp.status(185);
        } finally {
            SdkIO.close(is);
            conn.disconnect();
            SdkIO.close(data);
        }

        resp.print(req.logger);

        return resp;
    }

    private static int classifyStatus(int code) {
        int status = 0;
        // Worked cases: -1 (no valid status line) gives 183, 403 gives 181, 404 or 503 gives 182,
        // and 200 or 302 gives 0, which lets execute go on to read the response.
        if (code == -1) {
            status = 183;
        } else if (code == 401 || code == 403) {
            status = 181;
        } else if ((code >= 400 && code <= 499)
                || (code >= 500 && code <= 599)) {
            status = 182;
        }

        return status;
    }

    private static boolean hasBody(int method, int code) {
        // Example: a GET answered with 200 has a body, while a HEAD, a 1xx, a 204 or a 304 has
        // none.
        return !(method == Method.HEAD.value()
                || (STATUS_CONTINUE <= code && code < 200)
                || code == 204
                || code == 304);
    }

    /**
     * getInputStream throws for error responses, so the error stream is used instead. That stream
     * may be null, which execute turns into status 183.
     */
    private InputStream openStream(HttpURLConnection conn) {
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            is = conn.getErrorStream();
        }

        return is;
    }
}
