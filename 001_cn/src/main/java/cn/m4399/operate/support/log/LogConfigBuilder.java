/*
 * Turns JUL.Options into the text of a java.util.logging properties file and loads it into the
 * global LogManager. The constructor picks the console handler and formatter classes once.
 * buildConfig then resolves the misc JSON and writes property lines into a shared buffer through
 * appendProperty, adding the file and WebSocket handlers only when their JSON sections exist and
 * switching on requested loggers together with their dependencies. The returned text starts with
 * the handlers line followed by the buffered lines, and loadConfig feeds it to the LogManager.
 */
package cn.m4399.operate.support.log;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

class LogConfigBuilder {
    /**
     * Argument positions follow StringFormatter.format: 1 date, 3 logger name, 4 level letter, 5
     * message, 6 stack trace, 7 sequence number, 8 thread id; argument 2, the source, is not used
     * by this pattern.
     */
    static final String FORMAT_PATTERN = "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";
    private static final String DEFAULT_FORMAT_PATTERN = "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";

    private static final String FILE_HANDLER_CLASS = "java.util.logging.FileHandler";
    private static final String ENCODING_UTF8 = "utf-8";
    /**
     * FileHandler rotates through at most FILE_COUNT files of about FILE_LIMIT bytes each,
     * numbered by %g in the pattern.
     */
    private static final int FILE_COUNT = 5;
    private static final int FILE_LIMIT = 50000;

    private static final String WS_HANDLER_CLASS = "cn.m4399.operate.support.log.WebSocketHandler";
    static final String DEFAULT_WS_HOST = "203.0.113.4";
    static final int DEFAULT_WS_PORT = 3000;
    static final String DEFAULT_WS_ID = "YOUR_WS_ID";

    private static final String JSON_FORMATTER_CLASS = "cn.m4399.operate.support.log.JSONFormatter";

    private final Map<String, List<String>> depends;
    private final StringBuilder buffer;
    private final String handlerClass;
    private final String formatterClass;

    LogConfigBuilder(Map<String, List<String>> withDepends) {
        depends = withDepends;
        buffer = new StringBuilder();
        // LogcatHandler is only used above Android 5.0.
        boolean aboveLollipop = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;

        boolean canLogcatHandlerLoaded = true;
        try {
            // Loading with initialize set to false only checks that the class is present.
            Class.forName(LogcatHandler.class.getName(), false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            canLogcatHandlerLoaded = false;
        }

        // The trial instance also runs LogcatHandler's constructor, which reads its properties
        // from the LogManager as currently configured; if any check fails, the JDK ConsoleHandler
        // is used, and both branches pair with StringFormatter.
        boolean useLogcatHandler = aboveLollipop && canLogcatHandlerLoaded && null != Reflect.newInstance(LogcatHandler.class);
        if (useLogcatHandler) {
            handlerClass = "cn.m4399.operate.support.log.LogcatHandler";
            formatterClass = "cn.m4399.operate.support.log.StringFormatter";
        } else {
            handlerClass = ConsoleHandler.class.getName();
            formatterClass = StringFormatter.class.getName();
        }
    }

    /**
     * Example: misc {"level":"finer","console_handler":{"level":"finer"}} with LogcatHandler
     * chosen yields the handlers line for LogcatHandler, then StringFormatter.format,
     * LogcatHandler.level = FINER, LogcatHandler.formatter and LogcatHandler.tag = OPERATE;
     * without file_handler, ws_handler or enable_loggers nothing more is added.
     */
    String buildConfig(JUL.Options options) {
        JSONObject misc = options.resolveMisc();
        JUL.sLog.i(misc);
        // global log level
        String logLevel = misc.optString("level", "info");
        // global log filter
        String filter = misc.optString("filter", "");
        boolean release = "release".equals(options.buildTypeName);

        String formatterPattern = misc.optString("formatter", DEFAULT_FORMAT_PATTERN);
        //  use StringFormatter patten
        appendProperty(formatterClass, "format", formatterPattern);

        // LogcatHandler
        JSONObject logcatHandler = misc.optJSONObject("console_handler");
        // A missing console_handler section still gets the global level and filter.
        if (null == logcatHandler) {
            logcatHandler = new JSONObject();
        }
        applyHandlerOptions(handlerClass, logcatHandler, logLevel, filter);

        // LogcatHandler overwrite
        appendProperty(handlerClass, "formatter", formatterClass);
        appendProperty(handlerClass, "tag", "OPERATE");

        // Handlers are joined by commas; this line is built apart from the buffer and placed first
        // in the output.
        StringBuilder handlers = new StringBuilder("handlers = " + handlerClass);

        // Persist log to file from handler.
        JSONObject fileHandler = misc.optJSONObject("file_handler");
        if (null != fileHandler) {
            handlers.append(",").append(FILE_HANDLER_CLASS);
            applyHandlerOptions(FILE_HANDLER_CLASS, fileHandler, logLevel, filter);

            // See: java.util.logging.FileHandler
            appendProperty(FILE_HANDLER_CLASS, "pattern", options.logDirPath + File.separator + "jul-%u-%g.txt");
            appendProperty(FILE_HANDLER_CLASS, "formatter", formatterClass);
            appendProperty(FILE_HANDLER_CLASS, "count", FILE_COUNT);
            appendProperty(FILE_HANDLER_CLASS, "limit", FILE_LIMIT);
            appendProperty(FILE_HANDLER_CLASS, "encoding", ENCODING_UTF8);
        }

        JSONObject wsHandler = misc.optJSONObject("ws_handler");
        if (null != wsHandler) {
            // enabled
            handlers.append(",").append(WS_HANDLER_CLASS);
            applyHandlerOptions(WS_HANDLER_CLASS, wsHandler, logLevel, filter);
            // ws specify
            appendProperty(WS_HANDLER_CLASS, "formatter", JSON_FORMATTER_CLASS);
            // Each WebSocket setting comes from ws_handler when present, else from the constants
            // above; the port is written as text and parsed back by LogProperties.getInt.
            putWsOption(wsHandler, "host", DEFAULT_WS_HOST);
            putWsOption(wsHandler, "port", DEFAULT_WS_PORT);
            putWsOption(wsHandler, "ws_id", DEFAULT_WS_ID);
        }

        // Specify enabled log.
        JSONArray logToEnable = misc.optJSONArray("enable_loggers");
        if (null != logToEnable) {
            // Resolve with dependencies.
            int size = logToEnable.length();
            // Names from all entries are merged into a sorted set, so a logger reached from
            // several entries is written once.
            Set<String> covered = new TreeSet<>();
            for (int i = 0; i < size; i++) {
                String name = logToEnable.optString(i);
                // Example: depends {A:[B], B:[C, A]} and enable_loggers [A] resolve to A, B and C;
                // A is not revisited, which ends the cycle, and three level = FINER lines follow
                // in sorted order.
                DependencyResolver resolver = new DependencyResolver();
                resolver.resolve(name);
                covered.addAll(resolver.resolved);
            }

            // enable log.
            for (String log : covered) {
                appendProperty(log, "level", "FINER");
            }
            JUL.enabledLoggers.addAll(covered);
        }

        // append buffer
        return handlers.toString() + "\n" + buffer;
    }

    /**
     * A handler's own level or filter overrides the global one; the level is uppercased with
     * Locale.ENGLISH so finer becomes FINER whatever the device locale, and an empty filter writes
     * no line.
     */
    private void applyHandlerOptions(String className, JSONObject options, String parLevel,
                                     String parFilter) {
        String level = options.optString("level", parLevel);
        appendProperty(className, "level", level.toUpperCase(Locale.ENGLISH));
        String filter = options.optString("filter", parFilter);
        if (!TextUtils.isEmpty(filter)) {
            appendProperty(className, "filter", filter);
        }
    }

    private void putWsOption(JSONObject wsOptions, String key, Object dflt) {
        appendProperty(WS_HANDLER_CLASS, key, wsOptions.optString(key, String.valueOf(dflt)));
    }

    /**
     * Each line has the form className.key = value, the properties syntax the LogManager reads.
     */
    private void appendProperty(String className, String key, Object value) {
        buffer.append(String.format(Locale.ENGLISH, "%1$s.%2$s = %3$s\n", className, key, value));
    }

    void loadConfig(String config) {
        readConfiguration(new ByteArrayInputStream(config.getBytes()));
    }

    /**
     * Read failures are only printed, and the stream is closed in every case.
     */
    private static void readConfiguration(InputStream res) {
        try {
            LogManager.getLogManager().readConfiguration(res);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            SdkIO.close(res);
        }
    }

    /**
     * Non-static so it can read the builder's depends map; a fresh instance is used per enabled
     * name.
     */
    private class DependencyResolver {
        private final Set<String> resolved = new HashSet<>();

        public DependencyResolver() {
        }

        /**
         * Depth-first: a name is marked before its dependencies are visited, which stops cycles,
         * and a name with no entry in depends ends its branch.
         */
        private void resolve(String log) {
            resolved.add(log);

            List<String> depended = depends.get(log);
            if (null != depended) {
                for (String item : depended) {
                    if (!resolved.contains(item)) {
                        resolve(item);
                    }
                }
            }
        }
    }
}
