/*
 * Tracks one APK download keyed by URL: where the file should land, which request handles it and
 * what state it is in. download hands the URL to the system DownloadManager, or to a browser
 * intent when storage or the manager is unavailable. It then registers the object in
 * WebkitDownloader.projections, so later lookups and the completion receiver see the same
 * instance. status recomputes the state from the device on each call: an installed package wins,
 * then a signed APK at filepath, then a partial file. The signature helpers read the archive's
 * first signing certificate through PackageManager and hash it with SHA-256.
 */
package cn.m4399.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

public class UrlProjection {
    /**
     * Marks a request that went to the browser rather than to DownloadManager, so there is no id
     * to query.
     */
    private static final long NO_REQUEST_ID = -1;
    final String url;
    long requestId;
    /**
     * Size in MiB, filled in only when status finds a signed file at filepath.
     */
    public float totalSize;
    /**
     * Starts as a path under mainDir; the completion receiver replaces it with the path
     * DownloadManager reports.
     */
    String filepath;
    String fileName;
    String packageName;
    /**
     * Holds WebkitDownloader's STATUS_ values, which the receiver may overwrite with
     * DownloadManager's status column.
     */
    int status = WebkitDownloader.STATUS_PENDING;

    public UrlProjection(@NonNull String url) {
        this.url = url;
        // The name is the text after the last slash, so any query string stays in it; a URL
        // without a slash yields the whole URL.
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        filepath = AlContext.options().mainDir() + File.separator + "GameBox" + File.separator + "apk" + File.separator + fileName;
    }

    private static long downloadByManager(String url, String filename) {
        DownloadManager dm = (DownloadManager) AlContext.appContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file goes under the app's external files directory, in the
        // sdkProgramName/GameBox/apk subfolder, with the same name as fileName.
        request.setDestinationInExternalFilesDir(AlContext.appContext(),
                File.separator + AlContext.options().sdkProgramName + File.separator + "GameBox" + File.separator + "apk" + File.separator,
                filename);
        request.setDescription(Res.getString(Res.string("m4399_download_message_download_dir")));
        request.addRequestHeader("User-Agent", Headers.userAgent());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        // A null manager and any failure while enqueuing both fall back to the browser, which
        // returns NO_REQUEST_ID.
        long requestId = NO_REQUEST_ID;
        try {
            if (dm != null)
                requestId = dm.enqueue(request);
            else {
                AlContext.supportLog.v("DownloadManager invalid, use system intent instead");

                requestId = openInBrowser(url);
            }
        } catch (Throwable e) {
            AlContext.supportLog.v("Downloading by DownloadManager failed, use system intent instead");
            requestId = openInBrowser(url);
        }

        return requestId;
    }

    /**
     * Returns the lowercase hex SHA-256 of the archive's first signing certificate. It returns
     * null when the file cannot be parsed or has no signatures, or when hashing throws.
     */
    public static String extractApkFileSignature(final Context context, String filepath){
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageArchiveInfo(filepath, PackageManager.GET_SIGNATURES);
            if (packageInfo != null  && packageInfo.signatures != null && packageInfo.signatures.length >0) {
                final Signature signature = packageInfo.signatures[0];
                final byte[] rawCert = signature.toByteArray();
                final byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(rawCert);
                StringBuilder hexString = new StringBuilder();
                for (byte b : sha256) {
                    // Masking with 0xff gives a non-negative value, and single-digit results are
                    // zero-padded, so each byte becomes two characters and the string is 64
                    // characters long.
                    String str = Integer.toHexString(0xff & b).toLowerCase(Locale.ROOT);
                    if (str.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(str);
                }

                return hexString.toString();
            }
        } catch (Throwable e) {
            AlLog.e(e," exception: %s",e.getMessage());
        }
        return null;
    }

    /**
     * Computes the same certificate hash and requires it to match extractApkFileSignature,
     * ignoring case. A missing file, an unsigned archive or a null hash ends in the catch or the
     * fallthrough and returns false.
     */
    public static boolean verifyApkFileSignature(final Context context, String filepath) {
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageArchiveInfo(filepath, PackageManager.GET_SIGNATURES);
            if (packageInfo != null  && packageInfo.signatures != null && packageInfo.signatures.length >0) {
                final Signature signature = packageInfo.signatures[0];
                final byte[] rawCert = signature.toByteArray();
                final byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(rawCert);
                StringBuilder hexString = new StringBuilder();
                for (byte b : sha256) {
                    String str = Integer.toHexString(0xff & b);
                    if (str.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(str);
                }

                final String shaSign = hexString.toString();
                final String apkFileShaSign = extractApkFileSignature(context,filepath);
                if(apkFileShaSign.equalsIgnoreCase(shaSign)){
                    return true;
                }
            }
        } catch (Throwable e) {
            AlLog.e(e," exception: %s",e.getMessage());
        }
        return false;
    }

    /**
     * Registers this instance for later lookups without starting a transfer or changing its
     * status.
     */
    public void addDownloadByCustom() {
        WebkitDownloader.projections.put(url, this);
        AlContext.supportLog.v("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public void download() {
        if (SdkFileIO.mkdirsIfNeed(AlContext.options().mainDir())) {
            // DownloadManager gets the request only when mainDir exists or can be created;
            // otherwise the browser handles it.
            requestId = downloadByManager(url, fileName);
        } else {
            requestId = openInBrowser(url);
        }

        // Status and registration are set even on the browser path, so later getProjection(url)
        // calls return this object.
        status = WebkitDownloader.STATUS_RUNNING;
        WebkitDownloader.projections.put(url, this);
        AlContext.supportLog.v("Download start: {0}, {1}, {2}", url, requestId, fileName);
    }

    public String filepath() {
        return filepath;
    }

    public void pkgName(String packageName) {
        this.packageName = packageName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int status() {
        // Checked first, so an installed package hides any file state; the stored status is left
        // unchanged in that case.
        if (!TextUtils.isEmpty(packageName) && AlChecker.isAppInstalled(packageName)) {
            return WebkitDownloader.STATUS_INSTALLED;
        }

        if (verifyApkFileSignature(AlContext.appContext(),filepath)){
            status = WebkitDownloader.STATUS_SUCCESSFUL;
            // Example: a 5,242,880-byte file gives a totalSize of 5.0.
            totalSize = new File(filepath).length()/(1024*1024f);
        }else
        if (new File(filepath).exists()){
            status = WebkitDownloader.STATUS_PAUSED;
        }else
        status = WebkitDownloader.STATUS_PENDING;

        return status;
    }

    /**
     * With isCheck true, the installed-package test is skipped. Any file that fails the signature
     * check, whether present or not, counts as PAUSED.
     */
    public int status(boolean isCheck) {
        if (!isCheck && !TextUtils.isEmpty(packageName) && AlChecker.isAppInstalled(packageName)) {
            return WebkitDownloader.STATUS_INSTALLED;
        }

        if (verifyApkFileSignature(AlContext.appContext(),filepath)){
            status = WebkitDownloader.STATUS_SUCCESSFUL;
            totalSize = new File(filepath).length()/(1024*1024f);
        }else
            status = WebkitDownloader.STATUS_PAUSED;

        return status;
    }

    @NonNull
    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filepath + '\'' +
                ", pkgName='" + packageName + '\'' +
                ", status=" + status +
                '}';
    }

    public String url() {
        return url;
    }

    private static long openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);

        return NO_REQUEST_ID;
    }
}
