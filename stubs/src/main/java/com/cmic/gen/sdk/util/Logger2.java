// Stand-in for the China Mobile sign-in SDK (com.cmic.gen.sdk), which can't be had: its logger.
package com.cmic.gen.sdk.util;

import android.util.Log;

public final class Logger2 {
    private Logger2() {
    }

    /** Logs a message under the given tag. */
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
