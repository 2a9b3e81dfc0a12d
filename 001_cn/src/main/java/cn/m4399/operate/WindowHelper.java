/*
 * Static utility that applies notch handling to an activity; on each update, applyCompat runs
 * before applyToActivity.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * Brings an activity's window in line with the notch settings after a check: the cutout mode
 * when compat is on, and the top margin of the SDK's page views in portrait.
 */
final class WindowHelper {
    private WindowHelper() {
    }

    static void update(Activity activity) {
        NotchScreenHelper.applyCompat(activity);
        NotchScreenHelper.applyToActivity(activity);
    }
}
