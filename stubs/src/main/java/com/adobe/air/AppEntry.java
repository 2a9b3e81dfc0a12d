// Stand-in for the Adobe AIR runtime (the host program, which can't be had): the AIR application's
// activity. It tells AndroidActivityWrapper of its state changes and results, as the runtime does.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class AppEntry extends Activity {
    private final AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wrapper.setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        wrapper.stateChanged(AndroidActivityWrapper.ActivityState.STARTED);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        wrapper.stateChanged(AndroidActivityWrapper.ActivityState.RESTARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wrapper.stateChanged(AndroidActivityWrapper.ActivityState.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wrapper.stateChanged(AndroidActivityWrapper.ActivityState.PAUSED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        wrapper.stateChanged(AndroidActivityWrapper.ActivityState.STOPPED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wrapper.stateChanged(AndroidActivityWrapper.ActivityState.DESTROYED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wrapper.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        wrapper.configurationChanged(newConfig);
    }

    /** The invoking intent becomes the activity's intent, so that extensions read it with getIntent(). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
