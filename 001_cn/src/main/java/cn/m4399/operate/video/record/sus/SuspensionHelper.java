/*
 * Holds at most one hint toast for an activity, so a new hint replaces an old one instead of
 * stacking on it.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.widget.Toast;

import cn.m4399.operate.support.Res;

/**
 * The hint shown with the record window: how to move and use it. Hidden on the first touch.
 */
class SuspensionHelper {
    private final Activity activity;
    private Toast toast;

    SuspensionHelper(Activity activity) {
        this.activity = activity;
    }

    void show() {
        // Cancels any earlier toast first so it is not left running behind the new one.
        hide();
        toast = Toast.makeText(activity, Res.string("m4399_record_sus_hint"), Toast.LENGTH_LONG);
        toast.show();
    }

    void hide() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
