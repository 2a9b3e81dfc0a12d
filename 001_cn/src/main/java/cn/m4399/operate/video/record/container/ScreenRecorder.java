/*
 * Sets up a MediaRecorder whose video source is a surface, then makes the MediaProjection draw the
 * screen onto that surface through a virtual display. Calls must go setOutputPath, setProjection,
 * start, then release. outputPath must be set before setProjection, which passes it to the
 * recorder.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;

import java.io.IOException;

/**
 * Records the screen into an mp4: a MediaRecorder (screen surface and microphone) fed by a virtual
 * display of the MediaProjection. Prepared by setProjection, started by {@link #start()}.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {
    private final Context context;
    final MediaRecorder mediaRecorder = new MediaRecorder();
    VirtualDisplay virtualDisplay;
    String outputPath;

    ScreenRecorder(Context context) {
        this.context = context;
    }

    ScreenRecorder setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    /**
     * Prepares the recorder for the output path set before and mirrors the screen into it.
     */
    ScreenRecorder setProjection(MediaProjection projection) throws IOException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Encoders want even sizes.
        int width = metrics.widthPixels / 2 * 2;
        int height = metrics.heightPixels / 2 * 2;

        // MediaRecorder needs this order: sources, then the output format, then the output file
        // and encoders, then sizes and rates, then prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoFrameRate(30);
        // About five bits per pixel each second: a 1080 by 2340 screen gives 5 * 1080 * 2340 =
        // 12,636,000 bits per second.
        mediaRecorder.setVideoEncodingBitRate(5 * width * height);
        mediaRecorder.prepare();

        // From Android 14 a callback must be registered before the virtual display is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            projection.registerCallback(new MediaProjection.Callback() {
            }, new Handler(Looper.getMainLooper()));
        }
        // getSurface is only valid after prepare, which is why the display is created last;
        // AUTO_MIRROR makes the display show the screen's content.
        virtualDisplay = projection.createVirtualDisplay("op_record", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        return this;
    }

    void start() {
        mediaRecorder.start();
    }

    /**
     * Stops the recorder, which completes the file, and frees the display and the recorder.
     */
    void release() {
        try {
            // stop finishes writing the mp4. release must follow either way, and the display is
            // released after the recorder.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Not started or nothing recorded yet.
            e.printStackTrace();
        }
        mediaRecorder.release();
        // Null when setProjection never reached the display's creation.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }
}
