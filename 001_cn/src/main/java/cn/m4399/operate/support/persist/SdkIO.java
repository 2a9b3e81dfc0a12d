/*
 * Closes any Closeable and swallows whatever it throws, so callers can close in finally blocks.
 */
package cn.m4399.operate.support.persist;

import java.io.Closeable;

public class SdkIO {

    /* Closes quietly; null is allowed. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }
}
