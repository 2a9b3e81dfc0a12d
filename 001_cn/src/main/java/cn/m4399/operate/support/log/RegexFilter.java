package cn.m4399.operate.support.log;

import android.support.annotation.Keep;

import java.util.logging.Filter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * RegexFilter is a simple class which implements the Filter interface by matching a regex
 * pattern against the log message. Records whose message matches the given pattern are
 * approved, the others are discarded.
 */
@Keep
public class RegexFilter implements Filter {
    private static final String KEY_REGEX_PATTERN = "cn.m4399.support.log.RegexFilter.pattern";

    String rule;

    @Override
    public boolean isLoggable(LogRecord record) {
        // The pattern is read on the first call and then cached. While the property is absent it
        // is re-read on every call, and all records pass.
        if (null == rule) {
            rule = LogManager.getLogManager().getProperty(KEY_REGEX_PATTERN);
        }
        // matches() requires the whole message to match, not just a part of it.
        return null == rule || record.getMessage().matches(rule);
    }
}
