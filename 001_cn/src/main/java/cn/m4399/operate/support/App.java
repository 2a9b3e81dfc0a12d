/*
 * Static helpers report facts about the host application and other installed packages, tell
 * whether the process is in the foreground, launch or install apps, and kill the process. The
 * host's package name, version, runtime tag and signing digest all come from one AppInfo snapshot,
 * which the first of those getters to run stores in appInfoCache. Foreground state and the version
 * of "com.m4399.gamecenter" are read through TimedDataSync subclasses, which get an interval in
 * milliseconds and do the real lookup in fetch(). isForegroundCheck skips that layer and asks the
 * activity manager on every call.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.support.data.TimedDataSync;

import java.io.File;
import java.util.List;

/**
 * Properties of application.
 */
public class App {

    /**
     * Filled by AppInfo.collect() on the first call to packageName, runtime, signCertSha256,
     * versionCode or versionName. It stays null if collect() returned null, so each later call
     * tries collecting again.
     */
    private static volatile AppInfo appInfoCache;
    /**
     * Created lazily by isForeground with a 5000 ms interval, or replaced by foregroundTick. Being
     * volatile, a replacement is seen by other threads.
     */
    private static volatile ForegroundSync foregroundSync;
    /**
     * Holds the version of "com.m4399.gamecenter" on a 60 000 ms interval and is shared by the
     * three gameBoxVersion getters.
     */
    private static final GameBoxVersionSync gameBoxVersionSync = new GameBoxVersionSync();

    @Nullable
    public static ApplicationInfo applicationInfo() {
        // Returns null instead of throwing when the application context has not been set.
        return AlContext.appContext() != null ? AlContext.appContext()
                .getApplicationInfo() : null;
    }

    /**
     * Reads package metadata from an APK file that does not have to be installed; GET_ACTIVITIES
     * also fills in its activity list.
     */
    public static PackageInfo archivedPackageInfo(String apkPath) {
        PackageManager pm = AlContext.appContext().getPackageManager();
        // 通过apk的路径获取 packageInfo
        return pm.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
    }

    /**
     * Check the state of current application in the activity manager service by
     * importance code of process.
     *
     * NOTE: Will get the fresh status of host application check every 5
     * seconds when used the first time.
     *
     * @return {@code true} Application running in foreground (not safety).
     * <pre>
     *     100, IMPORTANCE_FOREGROUND
     *     200, IMPORTANCE_VISIBLE
     *     230, IMPORTANCE_PERCEPTIBLE
     * </pre>
     */
    public static boolean isForeground() {
        // Creates the 5000 ms poller only on first use, so a poller installed earlier by
        // foregroundTick is kept.
        if (foregroundSync == null) {
            foregroundSync = new ForegroundSync(5000L);
        }
        // The value comes from ForegroundSync.fetch(), which means from currentImportance() passed
        // through isForegroundCode.
        return foregroundSync.get();
    }

    /**
     * FOREGROUND, VISIBLE and PERCEPTIBLE count as foreground. Every other code counts as
     * background, including the 0 that currentImportance returns when it fails.
     */
    private static boolean isForegroundCode(int importance) {
        switch (importance) {
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
            case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                return true;
        }
        return false;
    }

    /**
     * Don't cache the result. Best be used in the sessions such as real
     * payment, lottery.
     */
    public static boolean isForegroundCheck() {
        // Nothing is cached here, unlike isForeground, so each call reflects the importance at
        // that moment; it accepts the same three codes as isForegroundCode.
        int importance = App.currentImportance();
        return importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                || importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Force quit app: finish the given activity and kill the process.
     *
     * @param v the activity to finish
     */
    public static void forceQuit(Activity v) {
        // An activity that fails AlChecker.isActivityValid is not finished, but the process is
        // killed either way.
        Activity activity = AlChecker.isActivityValid(v) ? v : null;
        if (activity != null) {
            activity.finish();
        }
        try {
            // Kills the current process by its own pid, so code after this call may not run.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the interval of polling of foreground in seconds.
     *
     * @param intervalSec Interval of polling of foreground in seconds.
     */
    public static void foregroundTick(long intervalSec) {
        // Replaces the poller outright, so the next isForeground call fetches under the new
        // interval; for example, 3 becomes 3000 ms.
        foregroundSync = new ForegroundSync(intervalSec * 1000L);
    }

    public static int gameBoxVersionCode() {
        // When the package is not installed, versionCode is 0, because fetch() then returns a
        // fresh GameBoxVersion with nothing set.
        return gameBoxVersionSync.syncAndGet().versionCode;
    }

    @NonNull
    public static String gameBoxVersionName() {
        return gameBoxVersionSync.syncAndGet().versionName;
    }

    @NonNull
    public static String gameBoxVersionNameCache() {
        // Reads through get() rather than the syncAndGet() used by the other two getters.
        return gameBoxVersionSync.get().versionName;
    }

    /**
     * Launch an application by a package name.
     *
     * @param ctx ctx in act.
     * @param pkg package name
     * @return true if the application launched.
     */
    public static boolean launch(Context ctx, String pkg) {
        final PackageManager pm = ctx.getPackageManager();
        // Null when the package is not installed or has no launch activity; in that case nothing
        // is started and false is returned.
        final Intent intent = pm.getLaunchIntentForPackage(pkg);
        boolean launched = false;
        if (intent != null) {
            try {
                intent.setPackage(null);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK. RESET_TASK_IF_NEEDED brings an existing task of the
                // target back to its launch state.
                if (!(ctx instanceof Activity)) {
                    intent
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                ctx.startActivity(intent);
                // Set only after startActivity returns, so an exception from it leaves the result
                // false.
                launched = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return launched;
    }

    /**
     * Acquire a instance of {@link PackageInfo} by name of package.
     *
     * @param pkg package name
     * @return a instance of {@link PackageInfo}, or null if failed.
     */
    @Nullable
    public static PackageInfo packageInfo(String pkg) {
        PackageInfo pi = null;
        try {
            PackageManager pm = AlContext.appContext().getPackageManager();
            // A package that is not installed gives null, and the NameNotFoundException is
            // swallowed.
            pi = pm.getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return pi;
    }

    /**
     * Name of package.
     *
     * @return the real package name of host application.
     */
    @NonNull
    public static String packageName() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.collect();
        }
        // Empty string when collection failed, for example when looking up the host's own package
        // threw NameNotFoundException.
        return appInfoCache == null ? "" : appInfoCache.packageName;
    }

    /**
     * <pre>
     * Name of the current runtime. Possible values are:
     * <li> GameBox
     * <li> YiWan
     * <li> Origin
     * </pre>
     *
     * @return the name of runtime.
     */
    @NonNull
    public static String runtime() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.collect();
        }
        // Falls back to "Origin" when collection failed, the same tag detectRuntime gives when
        // neither marker file exists.
        return appInfoCache == null ? AppInfo.originTag : appInfoCache.runtime;
    }

    /**
     * Produced by sha256 of raw data of apk signed certificate.
     *
     * @return The sha256 code.
     */
    @NonNull
    public static String signCertSha256() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.collect();
        }
        // After the first success, the AppInfo instance keeps the digest itself.
        return appInfoCache == null ? "" : appInfoCache.signCertSha256();
    }

    /**
     * Version code.
     *
     * @return the version code.
     */
    public static int versionCode() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.collect();
        }
        // -1 marks a failed collection.
        return appInfoCache == null ? -1 : appInfoCache.versionCode;
    }

    /**
     * Version name.
     *
     * @return the version name.
     */
    @NonNull
    public static String versionName() {
        if (appInfoCache == null) {
            appInfoCache = AppInfo.collect();
        }
        return appInfoCache == null ? "" : appInfoCache.versionName;
    }

    /**
     * Get the specified info of user's app in the device by package name.
     *
     * @param packageName packageName of app, it will match which itself use
     *                    when it installed application as identity.
     * @return Application info of the corresponding packageName, null if it
     * does not exist.
     */
    @Nullable
    public static ApplicationInfo applicationInfo(String packageName) {
        ApplicationInfo result;
        try {
            final PackageManager manager = AlContext.appContext()
                    .getPackageManager();
            result = manager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Logs an unknown package and returns null; any other exception propagates to the
            // caller.
            AlContext.supportLog
                    .e("Package {0} not found, {1}", packageName,
                            e.getMessage());
            return null;
        }
        return result;
    }

    /**
     * Get current application's level of importance.
     *
     * @return Application's level of importance, 0 if unknown.
     */
    private static int currentImportance() {
        try {
            // Any throwable, such as one from a missing context, gives 0, which isForegroundCode
            // treats as background.
            final ActivityManager activityManager = (ActivityManager) AlContext.appContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                final List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses == null || appProcesses.isEmpty()) {
                    return 0;
                }

                for (RunningAppProcessInfo app : appProcesses) {
                    // Matches the process name exactly against the package name, so a process
                    // named with a suffix such as "pkg:remote" never matches.
                    if (app.processName.equals(AlContext.appContext().getPackageName())) {
                        return app.importance;
                    }
                }
            }
        } catch (Throwable e) {
            return 0;
        }
        // Reached when no process entry matches or the activity manager is unavailable.
        return 0;
    }

    private static class GameBoxVersionSync extends TimedDataSync<GameBoxVersion> {

        public GameBoxVersionSync() {
            super(60 * 1000L);
        }

        @Override
        protected GameBoxVersion fetch() {
            // When the package is not installed, packageInfo gives null and the version keeps its
            // defaults: a null name and code 0.
            final PackageInfo info = App.packageInfo("com.m4399.gamecenter");
            final GameBoxVersion version = new GameBoxVersion();
            if (info != null) {
                version.versionName = info.versionName;
                version.versionCode = info.versionCode;
            }
            return version;
        }
    }

    private static class GameBoxVersion {
        public String versionName;
        public int versionCode;
    }

    /**
     * Polls a boolean from currentImportance. The interval comes from its creator: 5000 ms from
     * isForeground, or the seconds passed to foregroundTick times 1000.
     */
    private static class ForegroundSync extends TimedDataSync<Boolean> {

        public ForegroundSync(long intervalMs) {
            super(intervalMs);
        }

        @Override
        protected Boolean fetch() {
            return isForegroundCode(currentImportance());
        }
    }

    /**
     * 启动安装指定路径的apk
     *
     * @return 安装绝对路径不存在或者安装失败，返回false, 如果安装启动成功，返回true
     */
    public static boolean install(String path) {
        File file = new File(path);
        // Returns false at once for a path that does not exist, without logging anything.
        if (!file.exists()) {
            return false;
        }
        Context ctx = AlContext.appContext();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is always set because the context comes from AlContext.appContext() and not
        // from an Activity passed in by the caller.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            Uri intentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final String hostName = ctx.getApplicationInfo().packageName;
                // Must match a FileProvider authority declared in the manifest, or getUriForFile
                // throws. For example, host "a.b" with authority option "x" gives
                // "a.b.x.FileProvider".
                final String authority = hostName + "." + AlContext.options().authority + ".FileProvider";
                AlContext.supportLog.i("Target apk path: {0}, hostName: {1}, authority: {2}",
                        path, hostName, authority);
                intentUri = FileProvider.getUriForFile(ctx, authority, file);
                // Lets the installer open the content Uri, which it could not read otherwise.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(intentUri, "application/vnd.android.package-archive");
            } else {
                AlContext.supportLog.i("Target apk path: {0}, apk exists? {1}",
                        path, file.exists());
                intentUri = Uri.fromFile(file);
                i.setDataAndType(intentUri, "application/vnd.android.package-archive");
            }
            // A missing installer or a rejected Uri throws here; the exception is logged with the
            // target and system SDK levels, and false is returned.
            ctx.startActivity(i);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AlContext.supportLog.e("Install apk failed: {0}, app package: {1}, app targetSdkVersion: {2}, system version: {3}",
                    e.getMessage(), path, ctx.getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT);
        }
        return false;
    }

    public static boolean install(File file) {
        // Passes the absolute path on, so the existence check happens in install(String).
        return install(file.getAbsolutePath());
    }
}
