/*
 * Shows short toasts on the app context from any thread: the toast runs at once on the main thread
 * and is posted there from other threads.
 */
package cn.m4399.operate.support;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts on the app context, from any thread.
 */
public class ActivityExt {

    public static void toast(int res) {
        toast(Res.getString(res));
    }

    public static void toast(final CharSequence text) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
            }
        };
        // Toast.makeText needs a thread with a Looper, so background callers are posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
