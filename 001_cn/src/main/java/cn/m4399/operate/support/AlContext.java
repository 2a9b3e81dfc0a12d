/*
 * Keeps the app context, the init options and a shared executor in static fields. init must run
 * before appContext, mainDir or anything that resolves resources, because the context is null
 * until then. The options object is replaced as a whole, so the helpers here read its fields on
 * every call.
 */
package cn.m4399.operate.support;

import android.content.Context;

import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's process-wide facts: the app context, the options given at init, one executor.
 * Set up once by the SDK's init through {@link #init(Context, Options)}.
 */
public class AlContext {

    public static final JULLogger supportLog = JUL.getLogger("Support");

    private static volatile Context appContext;
    private static volatile Options options = new Options();
    private static volatile ExecutorService executor;

    public static void init(Context context, Options opts) {
        // The application context is kept instead of the passed one, so the static field doesn't
        // keep an activity alive. If there is no application context, the given context is used.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A null options argument falls back to the defaults below.
        options = opts != null ? opts : new Options();
    }

    public static Context appContext() {
        return appContext;
    }

    public static Options options() {
        return options;
    }

    /**
     * Created on first use and then shared. A cached pool makes threads as needed and reuses idle
     * ones.
     */
    public static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public static boolean isDebugBuildType() {
        // The match ignores case, so "Debug" and "DEBUG" also count.
        return "debug".equalsIgnoreCase(options.buildType);
    }

    public static int activityTheme() {
        return options.activityTheme;
    }

    public static class Options {
        public String sdkProgramName = "operate";
        /* FileProvider authority is "<hostPkg>.<authority>.FileProvider". */
        public String authority = "operate";
        public String buildType = "release";
        public int activityTheme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        public int dialogAnim = 0;
        public int startInAnim = 0;
        public int startOutAnim = 0;

        /* The SDK's own directory: getExternalFilesDir(null)/<sdkProgramName>, or filesDir when there is no external one. */
        public String mainDir() {
            Context context = appContext;
            if (context == null) {
                return null;
            }
            File base = context.getExternalFilesDir(null);
            if (base == null) {
                base = context.getFilesDir();
            }
            // Only builds the path; the directory is not created here.
            return new File(base, sdkProgramName).getAbsolutePath();
        }
    }
}
