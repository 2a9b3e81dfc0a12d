package cn.m4399.operate.support.log;

import android.support.annotation.Keep;
import android.util.Log;

import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A LogcatHandler export LogRecords to Logcat. The set of enabled Loggers may be
 * controlled on a per-Logger basis. The default output format is a {@link JSONFormatter}
 */
@Keep
public class LogcatHandler extends Handler {
    // True after configuration is finished.
    boolean sealed = false;

    private static final String TAG = "4399SDK";
    /**
     * The prefix is the class name, so keys are read as "<class name>.<key>", the form
     * LogConfigBuilder writes.
     */
    private final LogProperties logProps = new LogProperties(getClass().getName());
    private final String tag;

    /**
     * Create a Handler
     */
    public LogcatHandler() {
        // Read configuration.
        tag = logProps.getString("tag", TAG);
        configure();
        // Set only after configure() has applied every property.
        sealed = true;
    }

    /**
     * Configure a LogcatHandler
     */
    private void configure() {
        // Each setting falls back to its default when the LogManager has no matching property.
        setLevel(logProps.getLevel("level", Level.ALL));
        setFilter(logProps.getFilter("filter", null));
        setFormatter(logProps.getFormatter("formatter", new JSONFormatter()));
        // An unknown encoding falls back to null, which means the default encoding.
        try {
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception ex) {
            try {
                setEncoding(null);
            } catch (Exception ex2) {
                // doing a setEncoding with null should always work.
            }
        }
    }

    /**
     * Format and publish a LogRecord.
     *
     * @param record description of the log event. A null record is silently ignored and
     *               is not published
     */
    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String msg;
        try {
            msg = getFormatter().format(record);
            // Every record is printed at ERROR priority whatever its level. Filtering relies on
            // the handler level and filter.
            Log.println(Log.ERROR, this.tag, msg);
        } catch (Exception ex) {
            // We don't want to throw an exception here, but we report the exception to any
            // registered ErrorManager.
            reportError(null, ex, ErrorManager.FORMAT_FAILURE);
            // After a formatting failure nothing is printed and flush is skipped.
            return;
        }
        flush();
    }

    /**
     * There is no direct output stream, so nothing to do by default.
     */
    @Override
    public void flush() {
    }

    /**
     * Close the Handler
     *
     * @throws SecurityException if a security manager exists and if the caller does not
     *                           have LoggingPermission("control").
     */
    @Override
    public void close() throws SecurityException {
    }
}
