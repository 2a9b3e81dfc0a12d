/*
 * Keeps the last detected cutout in static fields that NotchCompatHandler writes and any caller
 * reads.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * What the last cutout detection found: whether the screen has a notch and how deep it is
 * (the status bar height when the depth is unknown).
 */
public final class NotchHelper {
    private static boolean notch;
    private static int height;

    private NotchHelper() {
    }

    static void record(boolean hasNotch, int notchHeight) {
        notch = hasNotch;
        height = notchHeight;
    }

    public static boolean hasNotch() {
        return notch;
    }

    public static int getNotchHeight(Context context) {
        // A height of 0, from no cutout or no detection yet, falls back to the status bar height.
        return height > 0 ? height : NotchScreenHelper.getStatusBarHeight(context);
    }
}
