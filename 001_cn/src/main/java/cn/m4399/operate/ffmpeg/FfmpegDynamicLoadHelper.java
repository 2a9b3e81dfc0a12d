/*
 * load hands FfmpegNative.load, given the application context, to the shared executor, logs
 * whether it worked, then posts the listener call to a main-looper handler. The listener therefore
 * always runs on the main thread, even when load is called from another thread.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Loads the FFmpeg library off the main thread and reports OK or BAD on the main thread.
 */
public class FfmpegDynamicLoadHelper {
    private final Activity activity;
    /**
     * Bound to the main looper, whatever thread constructs the helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FfmpegDynamicLoadHelper(Activity activity) {
        this.activity = activity;
    }

    public void load(final AlListener<Void> listener) {
        AlContext.executor().submit(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = FfmpegNative.load(activity.getApplicationContext());
                Logger2.logger.d("ffmpeg loaded: {0}", loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(loaded ? AlResult.OK : AlResult.BAD);
                    }
                });
            }
        });
    }
}
