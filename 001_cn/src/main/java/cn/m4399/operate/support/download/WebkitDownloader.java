/*
 * Starts APK downloads from WebView links or from direct calls, and responds according to each
 * URL's current state. Every start builds a fresh UrlProjection, but handleProjection reads the
 * status of the one registered in the shared projections map when there is one. It then installs,
 * reports or triggers a download. init must run once to register a receiver for the system
 * download-complete broadcast; that receiver refreshes the status and file path of every
 * registered projection from DownloadManager.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebkitDownloader implements DownloadListener {
    /**
     * Shared by all instances and by the receiver, keyed by URL in insertion order. Entries are
     * added by UrlProjection.download and addDownloadByCustom and are never removed here.
     */
    static final Map<String, UrlProjection> projections = new LinkedHashMap<>();
    public static final int STATUS_INSTALLED = 0;
    /**
     * The values from PENDING to FAILED match DownloadManager's status codes, so the receiver can
     * store its status column directly.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;

    /**
     * An unknown URL yields a new, unregistered projection; nothing is added to the map.
     */
    public static UrlProjection getProjection(String url) {
        UrlProjection projection = projections.get(url);
        if (projection == null) {
            projection = new UrlProjection(url);
        }
        return projection;
    }

    public static UrlProjection getProjection(String url, String pkgName) {
        UrlProjection projection = projections.get(url);
        if (projection == null) {
            projection = new UrlProjection(url);
            // The package name is set only on new projections; a registered one keeps its own.
            projection.pkgName(pkgName);
        }
        return projection;
    }

    public static void init(Context context) {
        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // From API 33, runtime receivers need an export flag; exported lets the system
        // DownloadManager deliver its broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), filter);
        }
    }

    protected void handleProjection(UrlProjection projection) {
        // Status comes from the registered projection when there is one, and its filepath may have
        // been replaced by the receiver. Otherwise it comes from a new projection with no package
        // name. The file check, install and download below use the argument's own path.
        switch (getProjection(projection.url()).status()) {
            case STATUS_SUCCESSFUL:
                if (new File(projection.filepath()).exists()) {
                    if (!App.install(projection.filepath())) {
                        ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                    } else {
                        ActivityExt.toast(Res.string("m4399_download_toast_success"));
                    }
                } else {
                    // A verified status with no file at this path starts a new download.
                    ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                    projection.download();
                }
                break;
            case STATUS_INSTALLED:
                ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
                break;
            case STATUS_RUNNING:
                ActivityExt.toast(Res.string("m4399_download_toast_running"));
                break;
            // PENDING, PAUSED and any other value start a new download request.
            default:
                projection.download();
                ActivityExt.toast(Res.string("m4399_download_toast_pending"));
        }
    }

    /**
     * The user agent, disposition, MIME type and size from WebView are ignored; only the URL is
     * used.
     */
    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        startDownload(url);
    }

    public void startDownload(final String url) {
        handleProjection(new UrlProjection(url));
    }

    public void startDownload(String url, String pkgName) {
        UrlProjection projection = new UrlProjection(url);
        projection.pkgName(pkgName);

        handleProjection(projection);
    }

    private static class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            for (Map.Entry<String, UrlProjection> entry : projections.entrySet()) {
                final UrlProjection projection = entry.getValue();
                final DownloadManager.Query query = new DownloadManager.Query();

                // Every registered projection is queried on any completion, not only the one named
                // in the broadcast; browser-started ones carry NO_REQUEST_ID.
                query.setFilterById(projection.requestId);
                final Cursor cursor = manager.query(query);
                if (cursor.moveToFirst()) {
                    projection.status = cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    String path = null;
                    // Above API 23 the local URI column is parsed into a path; older releases read
                    // the local filename column.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String uriString =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (uriString != null) {
                            path = Uri.parse(uriString).getPath();
                        }
                    } else {
                        path =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (path != null) {
                        projection.filepath = path;
                        projection.fileName = path.substring(path.lastIndexOf('/') + 1);
                    }
                    AlContext.supportLog.v("Receive download completed: {0}", projection);
                }
                cursor.close();
            }
        }
    }
}
