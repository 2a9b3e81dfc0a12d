/*
 * Holds the activity passed to init: setMainActivity stores it, and getMainActivity returns it, or
 * null until it is set.
 */
package cn.m4399.operate.provider;

import android.app.Activity;

/**
 * What init was given: the game's main activity.
 */
public class SdkOptions {
    private Activity mainActivity;

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }
}
