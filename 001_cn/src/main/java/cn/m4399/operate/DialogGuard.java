/*
 * Readies a valid activity before another SDK window opens on it: it marks the cached dialog size
 * stale and applies notch compatibility, and check makes the same call.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlChecker;

/**
 * Readies an activity for an SDK side window opened from another window (a coupon popup): the
 * cached window size is marked dirty, so the new window is measured on the activity as it is now
 * (after a rotation, say), and the activity's notch compat is applied.
 */
public final class DialogGuard {
    private DialogGuard() {
    }

    public static void prepare(Activity activity) {
        // When AlChecker rejects the activity, neither step runs.
        if (AlChecker.isActivityValid(activity)) {
            DialogLayoutUtils.setSizeDirty(true);
            NotchScreenHelper.applyCompat(activity);
        }
    }

    public static void check(Activity activity) {
        prepare(activity);
    }
}
