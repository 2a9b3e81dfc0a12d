/*
 * Formats each LogRecord into one line with a java.util.Formatter pattern, taken once from the
 * LogManager property named after this class plus .format, or else
 * LogConfigBuilder.FORMAT_PATTERN. format supplies eight arguments in order: date, source, logger
 * name, one-letter level, message, stack trace, sequence number and thread id.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.Keep;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * StringFormatter is a simple class, which formats log records into a regular string.
 */
@Keep
public class StringFormatter extends Formatter {

    /**
     * Read lazily on the first format call and kept afterwards, so later configuration loads do
     * not change it.
     */
    String format;
    // Reused for the time of each record.
    private final Date date = new Date();

    private static String getPrettyLevelName(Level level) {
        if (Level.SEVERE.equals(level)) {
            return "E";
        }

        if (Level.WARNING.equals(level)) {
            return "W";
        }

        if (Level.INFO.equals(level)) {
            return "I";
        }

        if (Level.CONFIG.equals(level)) {
            return "C";
        }

        if (Level.FINE.equals(level)) {
            // D: develop
            return "D";
        }

        if (Level.FINER.equals(level) || Level.FINEST.equals(level)) {
            // V: debug or verbose
            return "V";
        }

        // Custom levels and ALL or OFF fall through to their own names.
        return level.getName();
    }

    /**
     * Synchronized because the shared date and the lazily set format are written here.
     */
    @Override
    public synchronized String format(LogRecord record) {
        date.setTime(record.getMillis());
        String source;
        // Prefer source class and method name over logger name.
        if (null != record.getSourceClassName()) {
            source = record.getSourceClassName();
            if (record.getSourceMethodName() != null) {
                source += "#" + record.getSourceMethodName();
            }
        } else {
            source = record.getLoggerName();
        }
        String msg = formatMessage(record);
        String throwable = "";
        // The stack trace starts with a line break so it follows the message on new lines; with no
        // throwable, argument 6 is empty.
        if (null != record.getThrown()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            throwable = sw.toString();
        }
        if (null == format) {
            format = new LogProperties(getClass().getName()).getString("format",
                    LogConfigBuilder.FORMAT_PATTERN);
        }
        // With the default pattern, an INFO record hi from logger SKETCH, sequence 12, thread 1
        // prints as [date time SKETCH-12-1] I: hi followed by a line separator.
        return String.format(Locale.ENGLISH, format,
                date, source, record.getLoggerName(),
                StringFormatter.getPrettyLevelName(record.getLevel()),
                msg, throwable, record.getSequenceNumber(), record.getThreadID());
    }

}
