/*
 * Sets up java.util.logging for the SDK: two shared loggers are built at class load, SKETCH at
 * FINER and DEVELOPER off, and getLogger hands out wrapped loggers for any other name while
 * recording those names. Callers fill an Options object through its chained setters and pass it to
 * init. init stores the log directory and creates it if missing, raises DEVELOPER to FINE when
 * asked, then has LogConfigBuilder turn the options into properties text and load it into the
 * LogManager. getNewestLogFile later reads the stored directory to find the latest file written by
 * the file handler.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Based on JUL framework, customizing the log configuration to control logs for
 * SDK.
 */
public class JUL {

    static final String SKETCH_NAME = "SKETCH";
    static final String DEVELOPER_NAME = "DEVELOPER";
    static final String OPERATE_NAME = "OPERATE";

    private static String logDirPath;
    /**
     * sLog and dLog are built during static initialisation, before registeredLoggers below is
     * assigned, so getLogger sees that set as null for these two calls.
     */
    public static final JULLogger sLog = getLogger(SKETCH_NAME);
    public static final JULLogger dLog = getLogger(DEVELOPER_NAME);
    /* Names of the loggers enabled by configuration. */
    static final Set<String> enabledLoggers = new TreeSet<>();
    /**
     * Names passed to getLogger other than the two built-in ones; the concurrent set keeps them
     * sorted and accepts adds from any thread without locking.
     */
    protected static final Set<String> registeredLoggers = new ConcurrentSkipListSet<>();

    static {
        sLog.setLevel(Level.FINER);
        enabledLoggers.add(SKETCH_NAME);

        dLog.setLevel(Level.OFF);
        enabledLoggers.add(DEVELOPER_NAME);
    }

    @NonNull
    public static JULLogger getLogger(@NonNull String name) {
        // The null check covers the calls made while static fields are still being initialised;
        // SKETCH and DEVELOPER are never recorded here.
        if (registeredLoggers != null
                && !name.equals(SKETCH_NAME)
                && !name.equals(DEVELOPER_NAME)) {
            registeredLoggers.add(name);
        }
        // A new wrapper is made on each call, while Logger.getLogger returns the same underlying
        // logger for the same name.
        JULLogger logger = new JULLogger(Logger.getLogger(name));
        // Making the Android tag OPERATE loggable at verbose raises each logger built after that
        // to FINER.
        if (Log.isLoggable(OPERATE_NAME, Log.VERBOSE)) {
            logger.setLevel(Level.FINER);
        }
        return logger;
    }

    public static String getNewestLogFile() {
        File logFile = null;

        if (null != logDirPath) {
            File logFileFolder = new File(logDirPath);
            File[] children = logFileFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches names produced by the file handler pattern jul-%u-%g.txt set in
                    // LogConfigBuilder, such as jul-0-1.txt.
                    return name.matches("jul-.*-.*.txt");
                }
            });

            // listFiles gives null when the directory is missing or unreadable, so no directory,
            // no init call or no matching file all return null; on equal timestamps the file
            // listed first wins.
            if (children != null && children.length > 0) {
                logFile = children[0];
                for (File child : children) {
                    // Keep the most recently modified file.
                    if (child.lastModified() > logFile.lastModified()) {
                        logFile = child;
                    }
                }
            }
        }

        return (logFile == null) ? null : logFile.getAbsolutePath();
    }

    public static void init(Options options) {
        // File log.
        File logDir;
        logDirPath = options.logDirPath;
        if (null != logDirPath) {
            logDir = new File(logDirPath);
            // The directory is made before the configuration is loaded, so a file handler pointed
            // at it has somewhere to write; the mkdirs result is only logged.
            if (!logDir.exists()) {
                sLog.i("Create log dir ''{0}'' success? {1}", logDirPath, logDir.mkdirs());
            }
        }

        // Enable developer logger.
        if (options.devLogOn) {
            dLog.setLevel(Level.FINE);
        }

        sLog.i(options.toString());

        // The dependency map decides which extra loggers are switched on by the enable_loggers
        // list in the resolved misc JSON.
        LogConfigBuilder builder = new LogConfigBuilder(options.depends);
        String config = builder.buildConfig(options);
        sLog.i(config);
        // Load the configuration into LogManager.
        builder.loadConfig(config);
    }

    /**
     * Specify the options used by the log manager, it providers local points to local log
     * configuration.
     */
    @SuppressWarnings({"CanBeFinal", "UnusedReturnValue"})
    public static class Options {
        /* The misc set by caller. */
        private JSONObject miscJson = new JSONObject();

        /* The local path specified by caller. */
        String miscPath;
        /* Loggers with dependencies. */
        Map<String, List<String>> depends = new HashMap<>();
        /* The raw log directory, specified by caller. */
        String logDirPath;
        /* Determines whether enable developer log. */
        boolean devLogOn = false;

        String buildTypeName = "release";

        // Returns fixed settings that set the global and console handler level to FINER when the
        // tag OPERATE is loggable at verbose, otherwise null.
        private JSONObject debugMisc() {
            if (Log.isLoggable(OPERATE_NAME.toUpperCase(), Log.VERBOSE)) {
                // The debug output configs with magic string, it may be a little ugly.
                try {
                    return new JSONObject("{\"level\":\"finer\",\"console_handler\":{\"level\":\"finer\"}}");
                } catch (JSONException ignore) {
                }
            }
            return null;
        }

        // Exactly one source is used, never a merge: debug settings win over the file at miscPath,
        // which wins over the JSON from misc(JSONObject). For example, with a readable file and
        // verbose logging off, the file's content is returned and miscJson is ignored.
        JSONObject resolveMisc() {
            // Try debug log first.
            JSONObject debug = debugMisc();
            if (null != debug) {
                return debug;
            }

            // Try read json from file that specified by holder.
            JSONObject file = readMiscFile(miscPath);
            if (null != file) {
                return file;
            }

            // Fall back to the misc set by caller.
            return miscJson;
        }

        public Options buildType(String type) {
            buildTypeName = type;
            return this;
        }

        public Options devLogEnabled(boolean devLogEnabled) {
            this.devLogOn = devLogEnabled;
            return this;
        }

        public Options logDir(String path) {
            this.logDirPath = path;
            return this;
        }

        public Options misc(JSONObject miscJson) {
            this.miscJson = miscJson;
            return this;
        }

        @Override
        @NonNull
        public String toString() {
            return "Options{" +
                    "misc=" + miscJson +
                    ", withDepends=" + depends +
                    ", logDir='" + logDirPath + '\'' +
                    ", buildType='" + buildTypeName + '\'' +
                    '}';
        }

        public Options withDepends(Map<String, List<String>> withDepends) {
            this.depends = withDepends;
            return this;
        }

        public Options misc(String path) {
            this.miscPath = path;
            return this;
        }

        // Adds to the current map rather than replacing it, with a fixed-size list from
        // Arrays.asList; a later withDepends(Map) call discards entries added this way.
        public Options withDepends(String key, String[] values) {
            depends.put(key, Arrays.asList(values));
            return this;
        }

        // Gives null for a null path, an inaccessible or empty file, or content that is not a JSON
        // object; carriage returns, newlines and tabs are removed before parsing, including any
        // inside string values.
        private JSONObject readMiscFile(String path) {
            if (null != path) {
                // Try read json from file that specified by holder.
                File file = new File(path);
                if (SdkFileIO.accessible(file)) {
                    String content = SdkFileIO.read(file);
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            return new JSONObject(content.replaceAll("[\r\n\t]", ""));
                        } catch (JSONException e) {
                            sLog.w("Try read local misc file but failed: {0}", e.getMessage());
                        }
                    }
                }
            }
            return null;
        }
    }
}
