// Stand-in for the Shumei anti-fraud SDK (com.ishumei), which can't be had: its error reporter. With no
// Shumei server here, each report goes to the device log with its stack trace.
package com.ishumei.mirror.smantifraud.report;

import android.util.Log;

public final class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Throwable error) {
        Log.e("ErrorReporter", "reported", error);
    }
}
