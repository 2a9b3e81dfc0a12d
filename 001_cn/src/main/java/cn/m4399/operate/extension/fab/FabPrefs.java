/*
 * Holds the closed state in a static flag, which lasts only while the process runs, and stores the
 * close time and the guided flag through SdkPreference. isAvailable turns false after markClosed
 * and true again after reopen; isReady reads the guided flag, false when it was never set.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;

import cn.m4399.operate.support.persist.SdkPreference;

/**
 * The ball's saved state: closed by a drop on the close area (for this run), and whether the
 * guide hint was shown.
 */
final class FabPrefs {
    private static final String KEY_CLOSED_AT = "key_fab_closed_at";
    private static final String KEY_GUIDED = "key_fab_guided";
    private static boolean closed;

    private FabPrefs() {
    }

    static boolean isAvailable() {
        return !closed;
    }

    static boolean isReady() {
        return SdkPreference.get(KEY_GUIDED, false);
    }

    static void markClosed(Context context) {
        closed = true;
        SdkPreference.set(KEY_CLOSED_AT, System.currentTimeMillis());
    }

    static void reopen() {
        closed = false;
    }

    static void setGuided(boolean guided) {
        SdkPreference.set(KEY_GUIDED, guided);
    }
}
