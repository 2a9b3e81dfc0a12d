/*
 * Downloads one URL to a local file on a background thread, resuming from whatever bytes the file
 * already holds. A HEAD request first follows 301/302 redirects to the final address and reads its
 * Content-Length. doInBackground then compares that size with the local file: it skips the
 * transfer when they match and otherwise streams the remainder with a Range request. Progress and
 * the final AlResult reach the optional AlProgress listener through the AsyncTask callbacks. The
 * resolved address and size are kept in fields, so one instance serves one download.
 */
package cn.m4399.operate.support.download;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {
    /**
     * Result codes carried in AlResult; SUCCESS_ALREADY means the local file already had the
     * advertised length.
     */
    public static final int SUCCESS_ALREADY = -1;
    public static final int SUCCESS = 0;
    public static final int FAILED = 3;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int BUFFER_SIZE = 16 * 1024;
    private final AlProgress<Void> listener;
    private final Map<String, String> headers;
    /**
     * Set by fetchContentLength; a value of zero means there is no usable size and makes
     * doInBackground fail.
     */
    private long contentLength = 0;
    /**
     * Final address after redirects, written during the HEAD probe and reused for the GET.
     */
    private String url;

    public TaskDownload(@Nullable AlProgress<Void> listener) {
        this(listener, null);
    }

    public TaskDownload(@Nullable AlProgress<Void> listener, @Nullable Map<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn;
        URL connUrl = new URL(url);
        // HTTPS connections keep the platform's default hostname verification
        conn = (HttpURLConnection) connUrl.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding asks the server for an unencoded body, whose byte count is what
        // Content-Length and the Range offsets describe.
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are followed by hand in fetchContentLength so that the final address can be
        // recorded in url.
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Returns true only when a chain of 301/302 responses ends in a 200. A missing or non-numeric
     * Content-Length throws inside parseLong, is logged and gives false.
     */
    private boolean fetchContentLength(String url) {
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setRequestMethod("HEAD");

            int response = conn.getResponseCode();
            boolean ok;
            if (response == HttpURLConnection.HTTP_OK) {
                this.url = url;
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                ok = true;
            } else if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM) {
                String redirect = conn.getHeaderField("Location");
                // The redirect target is stored before recursing. An empty Location ends the chain
                // with false, and each hop opens a new HEAD request.
                if (TextUtils.isEmpty(this.url = redirect) || !fetchContentLength(redirect)) {
                    ok = false;
                } else {
                    ok = true;
                }
            } else {
                ok = false;
            }
            conn.disconnect();

            return ok;
        } catch (Exception ex) {
            AlContext.supportLog.e("Get file content length failed: {0}, {1}", url, ex.getMessage());
        }

        return false;
    }

    @Override
    protected AlResult<Void> doInBackground(String... strings) {
        // strings holds the URL, the local path and, optionally, an expected MD5 for the finished
        // file.
        String url = strings[0];
        File fileLocal = new File(strings[1]);
        long length = 0;
        if (fileLocal.exists()) {
            length = fileLocal.length();
        }

        AlResult<Void> result = null;

        boolean fetched = fetchContentLength(url);
        AlContext.supportLog.v("+++++++++: {0}, {1}, {2}, {3}", fileLocal, length, this.url, contentLength);
        // A zero length is treated like a failed probe, since there is nothing to compare with or
        // resume against.
        if (!fetched || 0 == contentLength) {
            result = new AlResult<>(FAILED, false, Res.string("m4399_download_error_head"));
        } else if (contentLength == length) {
            result =
                    new AlResult<>(
                            SUCCESS_ALREADY,
                            true,
                            Res.string("m4399_download_success_already"));
        } else {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // The GET goes to the address resolved by the probe, not to the one passed in.
                HttpURLConnection conn = openConnection(this.url);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestMethod("GET");

                // Load custom headers
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }

                // Resume
                conn.setRequestProperty(
                        "Range", "bytes=" + length + "-" + contentLength);

                in = conn.getInputStream();
                // A server that ignores the range sends the whole file: start it again
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) length = 0;
                // Example: with 400 of 1000 bytes on disk and a 206 reply, the file is opened for
                // append and length continues from 400. With a 200 reply, length becomes 0 and the
                // file is truncated.
                out = new FileOutputStream(fileLocal, length > 0);
                byte[] data = new byte[BUFFER_SIZE];
                int nRead;
                // onProgressUpdate maps a zero value to onStart, so this call must come before the
                // chunk updates.
                publishProgress(0L, contentLength);
                while (true) {
                    nRead = in.read(data);
                    if (nRead == -1) break;

                    out.write(data, 0, nRead);
                    length += nRead;

                    publishProgress(length, contentLength);
                }
                if (AlContext.supportLog.debuggable())
                    AlContext.supportLog.v("+++++++++: md5sum: {0}", Sign.md5(fileLocal));
                // The MD5 check runs only when a third argument was given. It covers the whole
                // file on disk, including any resumed prefix.
                if (strings.length == 3) {
                    String localPath = strings[1];
                    String expectedMd5 = strings[2];
                    if (!Sign.equalMd5(localPath, expectedMd5)) {
                        result =
                                new AlResult<>(
                                        FAILED,
                                        false,
                                        Res.string("m4399_download_error_md5"));
                    } else {
                        result =
                                new AlResult<>(
                                        SUCCESS,
                                        true,
                                        Res.string("m4399_download_toast_success"));
                    }
                } else
                    result =
                            new AlResult<>(
                                    SUCCESS,
                                    true,
                                    Res.string("m4399_download_toast_success"));
            } catch (Exception ex) {
                ex.printStackTrace();
                AlContext.supportLog.e("Download file failed: {0}, {1}", this.url, ex.getMessage());
                // IOException and its subclasses get the I/O message; every other exception gets
                // the network message.
                if (ex instanceof IOException) {
                    result = new AlResult<>(
                            FAILED,
                            false,
                            Res.string("m4399_download_error_io"));
                } else {
                    result = new AlResult<>(
                            FAILED,
                            false,
                            Res.string("m4399_download_error_net"));
                }
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    AlContext.supportLog.e("Close stream failed: {0}, {1}", this.url, e.getMessage());
                }
            }
        }
        return result;
    }

    // This is called from background thread but runs in UI
    @Override
    protected void onPostExecute(AlResult<Void> result) {
        // A null listener was allowed at construction, so in that case the result is only logged.
        if (listener != null) {
            listener.onFinished(result);
        } else {
            AlContext.supportLog.v("Download finished, but Downloader listener is null!");
        }
    }

    // This is called from background thread but runs in UI
    @Override
    protected void onProgressUpdate(Long... values) {
        Long progress = values[0];

        // Logging is limited to byte counts divisible by 100 to reduce output.
        if (AlContext.supportLog.debuggable() && progress % 100 == 0) {
            AlContext.supportLog.v("Downloading: {0}, {1}", progress, values[1]);
        }

        if (listener != null) {
            // Zero is published only before the first chunk, so it signals the start. Later values
            // report the bytes written so far against the total.
            if (progress == 0) {
                listener.onStart();
            } else {
                listener.onProgress(values[0], values[1]);
            }
        }
    }
}
