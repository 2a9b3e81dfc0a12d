/*
 * Wraps a java.util.logging Logger so callers log through one-letter level methods that all go to
 * log(), which builds the LogRecord itself. Building the record by hand lets it carry the
 * parameters, an optional Throwable and the caller's class and method found from the stack. The
 * level check up front skips all of that work for disabled levels.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A java.util.logging Logger with short level methods. Messages use MessageFormat placeholders ({0});
 * a Throwable as the last argument is logged as the record's thrown.
 */
public class JULLogger {

    private final Logger logger;

    public JULLogger(Logger logger) {
        this.logger = logger;
    }

    public void setLevel(Level level) {
        logger.setLevel(level);
    }

    public boolean debuggable() {
        return logger.isLoggable(Level.FINE);
    }

    public void v(String fmt, Object... args) {
        log(Level.FINER, fmt, args);
    }

    public void d(String fmt, Object... args) {
        log(Level.FINE, fmt, args);
    }

    /**
     * Unlike the other level methods it takes any object, and String.valueOf turns a null message
     * into the text null.
     */
    public void i(Object msg, Object... args) {
        log(Level.INFO, String.valueOf(msg), args);
    }

    public void w(String fmt, Object... args) {
        log(Level.WARNING, fmt, args);
    }

    public void e(String fmt, Object... args) {
        log(Level.SEVERE, fmt, args);
    }

    private void log(Level level, String fmt, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, fmt);
        record.setLoggerName(logger.getName());
        if (args != null && args.length > 0) {
            record.setParameters(args);
            if (args[args.length - 1] instanceof Throwable) {
                record.setThrown((Throwable) args[args.length - 1]);
            }
        }
        // Index 0 is log and index 1 is the level method, such as d, so index 2 is the code that
        // called d.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 2) {
            record.setSourceClassName(stack[2].getClassName());
            record.setSourceMethodName(stack[2].getMethodName());
        }
        logger.log(record);
    }
}
