/*
 * Builds the object with org.json, so each record yields JSON text with no line break. A stack
 * trace, when present, is kept as an escaped string under thrown.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.Keep;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats a log record as one JSON object (time, logger, level, source, thread, message, thrown).
 */
@Keep
public class JSONFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        JSONObject json = new JSONObject();
        try {
            // time is in epoch milliseconds, level is the level's name, and source joins class and
            // method with #. A record with no source gives null#null.
            json.put("time", record.getMillis())
                    .put("logger", record.getLoggerName())
                    .put("level", record.getLevel().getName())
                    .put("source", record.getSourceClassName() + "#" + record.getSourceMethodName())
                    .put("thread", record.getThreadID())
                    .put("message", formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                json.put("thrown", sw.toString());
            }
        } catch (JSONException ignore) {
        }
        return json.toString();
    }
}
