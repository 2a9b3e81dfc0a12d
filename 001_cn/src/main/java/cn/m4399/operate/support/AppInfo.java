/*
 * Holds a snapshot of the host application: package name, version, a runtime tag, and a SHA-256
 * digest of the signing certificate that is computed on first request. App builds the snapshot
 * through collect(), caches it, and reads the fields directly from within the same package. The
 * runtime tag depends on which marker file, if any, exists in the app's files directory. Each
 * instance also has an ImportanceSync that polls the process importance on a 1000 ms interval for
 * isForeground.
 */
package cn.m4399.operate.support;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.data.TimedDataSync;
import cn.m4399.operate.support.security.Crypt;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

/**
 * Properties of host application.
 */
public class AppInfo {

    /**
     * App.runtime also uses this as its fallback when collect() fails.
     */
    static final String originTag = "Origin";
    private static final String gameBoxTag = "GameBox";
    private static final String yiWanTag = "YiWan";

    String packageName;
    String versionName;
    int versionCode;
    String runtime;

    /**
     * Null or empty until signCertSha256 succeeds. It is reset to empty before each attempt, so a
     * failed attempt is retried on the next call.
     */
    String signCertCache;

    ImportanceSync importanceSync = new ImportanceSync();

    /**
     * Returns null rather than a partly filled object when looking up the host's own package
     * throws. The runtime is detected only after that lookup succeeds.
     */
    static AppInfo collect() {
        final AppInfo info = new AppInfo();
        final Context ctx = AlContext.appContext();
        info.packageName = ctx.getPackageName();
        final PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(info.packageName,
                    PackageManager.GET_CONFIGURATIONS);
            info.versionName = pi.versionName;
            info.versionCode = pi.versionCode;
            info.runtime = detectRuntime();
        } catch (PackageManager.NameNotFoundException ignore) {
            return null;
        }
        return info;
    }

    private static String detectRuntime() {
        String runtime;
        final Context ctx = AlContext.appContext();
        if (ctx != null) {
            File file = ctx.getFilesDir();
            // The checks run in order, so if both marker files exist the result is "GameBox".
            if (new File(file, "com.m4399.gamecenter").exists()) {
                runtime = gameBoxTag;
            } else if (new File(file, "com.diskplay.app").exists()) {
                runtime = yiWanTag;
            } else {
                runtime = originTag;
            }
        } else {
            runtime = originTag;
        }
        return runtime;
    }

    /**
     * A non-static inner class, so fetch() can compare against the enclosing instance's
     * packageName.
     */
    private class ImportanceSync extends TimedDataSync<Integer> {

        public ImportanceSync() {
            super(1000L);
        }

        @Override
        protected Integer fetch() {
            try {
                ActivityManager activityManager = (ActivityManager) AlContext
                        .appContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                    // 0 stands for unknown, and isForeground treats it as background.
                    if (appProcesses == null || appProcesses.size() <= 0) {
                        return 0;
                    }

                    for (RunningAppProcessInfo app : appProcesses) {
                        if (app.processName.equals(packageName)) {
                            return app.importance;
                        }
                    }
                }
            } catch (Throwable ignore) {
            }
            return 0;
        }
    }

    boolean isForeground() {
        int importance = importanceSync.get();
        // The value is fetched before the lock is taken; only the mapping of that value runs while
        // holding the App.class monitor.
        synchronized (App.class) {
            switch (importance) {
                case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                    return true;
            }
            return false;
        }
    }

    @NonNull
    String signCertSha256() {
        // TextUtils.isEmpty treats null and "" alike, so both the initial null and the "" left by
        // a failed attempt trigger a new computation.
        if (!TextUtils.isEmpty(signCertCache)) {
            return signCertCache;
        }

        signCertCache = "";
        Context context = AlContext.appContext();
        try {
            PackageInfo sign;
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From API 28, signingInfo replaces the deprecated signatures field;
            // getApkContentsSigners gives the signers of the current APK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sign = pm.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = sign.signingInfo.getApkContentsSigners();
            } else {
                sign = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = sign.signatures;
            }

            MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            // Only the first signer is hashed. An empty array throws, the exception is caught, and
            // the result stays "".
            byte[] chars = sha256.digest(signatures[0].toByteArray());
            // Converts the digest bytes with Crypt.byte2hex and keeps the result for later calls.
            signCertCache = Crypt.byte2hex(chars);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signCertCache;
    }
}
