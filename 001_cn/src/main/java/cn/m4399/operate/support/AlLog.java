/*
 * Writes to logcat under one fixed tag, formatting with String.format only when arguments are
 * given.
 */
package cn.m4399.operate.support;

import android.util.Log;

/**
 * Logcat output with String.format (%s) placeholders.
 */
public class AlLog {

    private static final String TAG = "OPERATE";

    private static String format(String fmt, Object... args) {
        // With no arguments the text is logged as it is, so a literal % does not make
        // String.format throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static void v(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void e(Throwable t, String fmt, Object... args) {
        // Passing the throwable lets logcat print its stack trace after the message.
        Log.e(TAG, format(fmt, args), t);
    }
}
