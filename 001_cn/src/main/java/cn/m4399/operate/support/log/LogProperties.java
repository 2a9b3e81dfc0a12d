/*
 * Reads handler, formatter and filter settings from the global LogManager under keys built as
 * prefix.key, converting each to a string, an int, a Level or a new instance of a named class.
 * Each getter queries the LogManager on every call, so results follow the most recently loaded
 * configuration, and a missing or unusable value falls back to the caller's default.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * LogProperties reads the LogManager properties of a logging Formatter/Filter/Handler.
 */

class LogProperties {
    /**
     * Normally a class's full name, matching the className part written by
     * LogConfigBuilder.appendProperty.
     */
    private final String prefix;

    public LogProperties(String prefix) {
        this.prefix = prefix;
    }

    String getString(String key, String dflt) {
        String prop = logManager().getProperty(prefix + "." + key);
        return (prop != null) ? prop.trim() : dflt;
    }

    /**
     * The named class is built with its no-argument constructor; a missing class, a failed
     * construction or a class that is not a Filter all return dflt.
     */
    Filter getFilter(String key, Filter dflt) {
        String prop = logManager().getProperty(prefix + "." + key);
        if (prop != null) {
            try {
                Class<?> clz = loadClass(prop);
                if (clz != null) {
                    return (Filter) clz.newInstance();
                }
            } catch (Exception ignore) {
                // do nothing
            }
        }
        return dflt;
    }

    /**
     * Same lookup as getFilter, with the instance cast to Formatter.
     */
    Formatter getFormatter(String key, Formatter dflt) {
        String prop = logManager().getProperty(prefix + "." + key);
        if (prop != null) {
            try {
                Class<?> clz = loadClass(prop);
                if (clz != null) {
                    return (Formatter) clz.newInstance();
                }
            } catch (Exception ignore) {
                // do nothing
            }
        }
        return dflt;
    }

    int getInt(String key, int dflt) {
        String v = logManager().getProperty(prefix + "." + key);
        if (v != null) {
            try {
                return Integer.parseInt(v.trim());
            } catch (Exception ignore) {
                // do nothing
            }
        }
        return dflt;
    }

    /**
     * Level.parse accepts names such as FINER as well as integer values; unknown text returns
     * dflt.
     */
    Level getLevel(String key, Level dflt) {
        String v = logManager().getProperty(prefix + "." + key);
        if (v != null) {
            try {
                return Level.parse(v.trim());
            } catch (Exception ignore) {
                // do nothing
            }
        }
        return dflt;
    }

    /**
     * Tries the system class loader, then the thread context loader; returns null only when the
     * first fails and no context loader exists, and a failure from the context loader reaches the
     * getters' catch blocks.
     */
    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        Class<?> cls = null;
        try {
            ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
            cls = systemClassLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
            if (currentLoader != null) {
                cls = currentLoader.loadClass(className);
            }
        }
        return cls;
    }

    private LogManager logManager() {
        return LogManager.getLogManager();
    }
}
