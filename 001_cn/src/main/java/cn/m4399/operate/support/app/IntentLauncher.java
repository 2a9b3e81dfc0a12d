/*
 * Starts activities while catching launch failures, optionally applying a transition. transition()
 * stores four animation ids in static fields shared by all callers, with -1 meaning unset.
 * start(Activity, Intent) applies the enter and exit pair only when both are set.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.support.AlContext;

public class IntentLauncher {
    static int enterAnim = -1;
    static int exitAnim = -1;
    static int closeEnterAnim = -1;
    static int closeExitAnim = -1;

    /**
     * Returns true only if both startActivity and overridePendingTransition complete without an
     * exception.
     */
    static boolean startWithTransition(Activity activity, Intent intent, int enterAnim,
                                       int exitAnim) {
        boolean done = false;
        try {
            activity.startActivity(intent);
            activity.overridePendingTransition(enterAnim, exitAnim);
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return done;
    }

    public static boolean start(Activity activity, Intent intent) {
        boolean done;
        // A transition is used only when both enterAnim and exitAnim are set.
        if (enterAnim != -1 && exitAnim != -1) {
            done = startWithTransition(activity, intent, enterAnim, exitAnim);
        } else {
            // Without a transition, the launch is still wrapped so a failure returns false instead
            // of throwing.
            done = false;
            try {
                activity.startActivity(intent);
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return done;
    }

    public static void transition(int enter, int exit, int closeEnter, int closeExit) {
        IntentLauncher.enterAnim = enter;
        IntentLauncher.exitAnim = exit;
        IntentLauncher.closeEnterAnim = closeEnter;
        IntentLauncher.closeExitAnim = closeExit;
    }

    /**
     * NEW_TASK is needed because the launch comes from the application context rather than an
     * activity, and this overload does not catch failures.
     */
    public static void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);
    }
}
