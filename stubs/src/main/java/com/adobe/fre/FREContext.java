// Stand-in for the Adobe AIR runtime (the host program, which can't be had): an extension context,
// the Java side of ActionScript's ExtensionContext.
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext {
    /** The runtime's side: where ActionScript's StatusEvents go. */
    public interface StatusEventListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    private StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The activity the runtime runs in. */
    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void setStatusEventListener(StatusEventListener listener) {
        statusEventListener = listener;
    }

    /** Queues a StatusEvent for ActionScript; it is delivered on the runtime's thread, from any caller's thread. */
    public void dispatchStatusEventAsync(final String code, final String level) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (statusEventListener != null) {
                    statusEventListener.onStatusEvent(FREContext.this, code, level);
                }
            }
        });
    }
}
