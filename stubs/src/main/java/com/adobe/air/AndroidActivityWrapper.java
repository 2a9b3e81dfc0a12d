// Stand-in for the Adobe AIR runtime (the host program, which can't be had): the runtime's hold on
// its activity, which hands the activity's results and state changes on to the extensions.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {
    public enum ActivityState {
        STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent intent);
    }

    public interface StateChangeCallback {
        void onActivityStateChanged(ActivityState state);

        void onConfigurationChanged(Configuration config);
    }

    private static final AndroidActivityWrapper instance = new AndroidActivityWrapper();

    private final List<ActivityResultCallback> resultListeners = new ArrayList<ActivityResultCallback>();
    private final List<StateChangeCallback> stateListeners = new ArrayList<StateChangeCallback>();
    private Activity activity;

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultCallback callback) {
        resultListeners.add(callback);
    }

    public void removeActivityResultListener(ActivityResultCallback callback) {
        resultListeners.remove(callback);
    }

    public void addActivityStateChangeListner(StateChangeCallback callback) {
        stateListeners.add(callback);
    }

    public void removeActivityStateChangeListner(StateChangeCallback callback) {
        stateListeners.remove(callback);
    }

    // The runtime's side, called by its activity (AppEntry).

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    void activityResult(int requestCode, int resultCode, Intent intent) {
        for (ActivityResultCallback callback : new ArrayList<ActivityResultCallback>(resultListeners)) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    void stateChanged(ActivityState state) {
        for (StateChangeCallback callback : new ArrayList<StateChangeCallback>(stateListeners)) {
            callback.onActivityStateChanged(state);
        }
    }

    void configurationChanged(Configuration config) {
        for (StateChangeCallback callback : new ArrayList<StateChangeCallback>(stateListeners)) {
            callback.onConfigurationChanged(config);
        }
    }
}
