/*
 * Checks synchronously that the given activity's component is registered with the package manager.
 * It reports the outcome to the listener on the calling thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.pm.PackageManager;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * The activity check the config can turn on: the activity the game gives the SDK must be one
 * its manifest declares (not a wrapper the SDK cannot start windows from).
 */
class ActivityGuardFlow {
    static void start(Activity activity, AlListener<Void> listener) {
        try {
            // getActivityInfo throws NameNotFoundException for a component the package does not
            // declare; the returned info itself is not used.
            activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            listener.onFinished(AlResult.OK);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure reuses the code of AlResult.BAD and names the activity's class.
            listener.onFinished(new AlResult<Void>(AlResult.BAD.code(), false,
                    "activity not declared: " + activity.getComponentName().getClassName()));
        }
    }
}
