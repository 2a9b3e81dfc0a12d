/*
 * Decides how an activity passes the guard. When the config switch is off, the listener gets OK at
 * once. A valid activity starts ActivityGuardFlow, which then receives the listener. An invalid
 * activity is logged and gets BAD.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;

public class ActivityGuard {
    public static boolean isEnabled() {
        return SdkProvider.getInstance().getConfig().activityCheck.enabled;
    }

    public static void checkActivity(@NonNull Activity activity, @NonNull final AlListener<Void> listener) {
        if (!isEnabled()) {
            listener.onFinished(AlResult.OK);
            return;
        }
        if (AlChecker.isActivityValid(activity)) {
            ActivityGuardFlow.start(activity, listener);
        } else {
            JUL.sLog.e("activity not valid");
            listener.onFinished(AlResult.BAD);
        }
    }
}
