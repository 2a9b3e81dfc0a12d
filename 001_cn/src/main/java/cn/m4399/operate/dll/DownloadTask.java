/*
 * Downloads the external implementation apk to the path its descriptor derives, resuming a partial
 * file, and reports through the listener. run first checks that the target stays inside the
 * workspace, and reuses an existing file whose md5 already matches. Otherwise it reads the size
 * with a HEAD request and fetches the rest with a ranged GET. contentLength is the only state
 * shared between fetchContentLength and run, so the HEAD must come before the GET, and the final
 * md5 comparison decides the result.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class DownloadTask implements Runnable {
    private final DllChecker.ExternalDescriptor descriptor;
    private final AlListener<Void> listener;
    /**
     * Written only by fetchContentLength; it stays 0 when the HEAD fails, and run treats 0 as
     * failure.
     */
    private long contentLength = 0;

    public DownloadTask(DllChecker.ExternalDescriptor descriptor, AlListener<Void> listener) {
        this.descriptor = descriptor;
        this.listener = listener;
    }

    /**
     * Only the connect timeout is set here; run adds the read timeout for the GET. Redirects are
     * not followed, so a redirect reply is not HTTP_OK for the HEAD check. The empty
     * Accept-Encoding asks for no content coding, so the Content-Length matches the bytes written.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection urlConnection;
        final URL mURL = new URL(url);

        // Both branches give an HttpURLConnection; the HTTPS cast only checks the type.
        if (mURL.getProtocol().equalsIgnoreCase("HTTPS")) {
            urlConnection = (HttpsURLConnection) mURL.openConnection();
        } else {
            urlConnection = (HttpURLConnection) mURL.openConnection();
        }

        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        urlConnection.setRequestProperty("Charset", "UTF-8");
        urlConnection.setRequestProperty("Accept-Encoding", "");
        urlConnection.setRequestProperty("User-Agent", Headers.userAgent());
        urlConnection.setInstanceFollowRedirects(false);
        return urlConnection;
    }

    /**
     * Every failure result in this class uses code 3 instead.
     */
    private static final int SUCCESS_CODE = 0;

    /**
     * Returns true only on a 200 reply with a parseable Content-Length; a missing header makes
     * parseLong throw, which is caught and logged and leaves ok false.
     */
    private boolean fetchContentLength(String url) {
        boolean ok = false;

        try {
            HttpURLConnection urlConnection = openConnection(url);
            urlConnection.setRequestMethod("HEAD");
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentLength = urlConnection.getHeaderField("Content-Length");
                this.contentLength = Long.parseLong(contentLength);
                ok = true;
            }

            urlConnection.disconnect();
        } catch (Exception e) {
            DLL.logger.e("Get file content length failed: {0}, {1}", url, e.getMessage());
            e.printStackTrace();
        }
        return ok;
    }

    @Override
    public void run() {
        String rawUrl = descriptor.artUrl;
        String localPath = descriptor.getImplApkPath();
        String localMd5 = descriptor.artMd5;
        final File file = new File(localPath);

        // A server-supplied implApk such as "../x.apk" resolves outside rootDir/external and is
        // rejected here, before any file is created or written.
        if (!isInsideWorkspace(file, descriptor.workspace)) {
            listener.onFinished(new AlResult<>(3, false,
                    "invalid path of external dll " + "apk"));
            return;
        }

        // file exists?
        long completePos = 0;
        // An existing file is either complete, and is then accepted without any network call, or
        // partial, and its length becomes the start of the range.
        if (file.exists()) {
            // Exists and complete?
            if (Sign.equalMd5(localPath, localMd5)) {
                listener.onFinished(new AlResult<>(SUCCESS_CODE, true, "check downloaded apk success " +
                        "and apply it"));
                return;
            }
            completePos = file.length();
        } else {
            SdkFileIO.touchIfNeed(localPath);
        }

        // Get content length.
        boolean didGetLen = fetchContentLength(rawUrl);
        DLL.logger.v("+++++++++: {0}, {1}, {2}, {3}", file, completePos, rawUrl, contentLength);
        // A zero length is treated like a failed HEAD, so nothing is downloaded.
        if (!didGetLen || contentLength == 0) {
            listener.onFinished(new AlResult<>(3, false,
                    "get header of external dll " + "failed"));
            return;
        }

        // Download apk.
        HttpURLConnection urlConnection;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            urlConnection = openConnection(rawUrl);
            urlConnection.setReadTimeout(READ_TIMEOUT_MS);
            urlConnection.setRequestMethod("GET");
            // The range starts at the bytes already on disk: with 4096 bytes present and
            // contentLength 10000 the header is "bytes=4096-10000"; a new file starts at 0.
            urlConnection.setRequestProperty("Range", "bytes=" + completePos + "-" + contentLength);

            inputStream = urlConnection.getInputStream();
            // Appended only to a partial reply; a server ignoring the range sends the whole file
            outputStream = new FileOutputStream(file, urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);

            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int bytes;
            // Copies until read returns -1, in chunks of at most COPY_BUFFER_SIZE bytes.
            while ((bytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytes);
            }

            AlResult result;
            // The md5 is taken over the whole file on disk, including bytes from earlier runs, and
            // must equal artMd5 for success.
            if (Sign.equalMd5(localPath, localMd5)) {
                result = new AlResult<>(SUCCESS_CODE, true, "download and check md5 of external " +
                        "dll success");
            } else {
                result = new AlResult<>(3, false, "check md5 of external dll " +
                        "failed");
            }
            listener.onFinished(result);
        } catch (Exception e) {
            // On any exception the local file is deleted, and the delete result is logged, so the
            // next attempt starts from byte 0 instead of resuming an unknown tail.
            DLL.logger.e("Download file failed: {0}, {1}, rm local file {2}", rawUrl,
                    e.getMessage(), file.delete());
            e.printStackTrace();
            listener.onFinished(new AlResult<>(3, false, e.getMessage()));
        } finally {
            // Both streams are closed here, after the listener has already been called.
            SdkIO.close(inputStream);
            SdkIO.close(outputStream);
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The separator is appended so that a sibling is
     * not taken as inside: with base /r/external, /r/external2/a.apk fails the startsWith test. An
     * IOException counts as outside.
     */
    private static boolean isInsideWorkspace(File file, String workspace) {
        try {
            String base = new File(ApkLoader.rootDir(), workspace).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static final int COPY_BUFFER_SIZE = 0x4000;
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 30000;
}
