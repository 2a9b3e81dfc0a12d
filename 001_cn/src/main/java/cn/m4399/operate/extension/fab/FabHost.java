/*
 * Forwards the lifecycle callbacks of one activity to a single listener. register sets or replaces
 * the listener but hooks into the application's callbacks only once, however often it is called,
 * and release unhooks and drops the listener. Each callback ignores every other activity of the
 * application and does nothing while no listener is set.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.support.component.ActivityLifecycle;

/**
 * Hands the lifecycle of the ball's activity to a listener, through the application's activity
 * callbacks, until released.
 */
class FabHost extends ActivityLifecycle {
    private final Activity activity;
    private ActivityListener listener;
    private boolean registered;

    FabHost(Activity activity) {
        this.activity = activity;
    }

    void register(ActivityListener l) {
        listener = l;
        if (!registered) {
            // Registered on the application, so callbacks arrive for all of its activities; the
            // identity checks below narrow them to this one.
            activity.getApplication().registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    void release() {
        if (registered) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            registered = false;
        }
        // Cleared even when nothing was registered, so no later callback can reach an old
        // listener.
        listener = null;
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        // Created, paused and stopped pass the activity on; resumed and destroyed map to onResume
        // and onDestroy without it.
        if (a == activity && listener != null) {
            listener.onActivityCreated(a);
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity && listener != null) {
            listener.onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        if (a == activity && listener != null) {
            listener.onActivityPaused(a);
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
        if (a == activity && listener != null) {
            listener.onActivityStopped(a);
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == activity && listener != null) {
            listener.onDestroy();
        }
    }

    interface ActivityListener {
        void onActivityCreated(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onDestroy();

        void onResume();
    }
}
