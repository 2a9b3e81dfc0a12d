/*
 * Runs one ffmpeg command on the ProgressTask worker thread and reports a time-based estimate of
 * progress, not one read from ffmpeg. doInBackground creates a log file, starts SmoothProgress on
 * the main looper, starts the command with Ffmpeg.exec and blocks in Ffmpeg.waitFor. It then logs
 * the command's log text, stops the animation and returns the exit code, elapsed ms and log path.
 * cancel can stop the running session from another thread through the session id that
 * doInBackground stored.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.ffmpeg.Ffmpeg;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FfmpegTask extends ProgressTask<FfmpegResult> {
    private final String[] command;
    private final ProgressRange range;
    /**
     * Session id from Ffmpeg.exec; 0 before the run, and any value of 0 or less means no session.
     */
    private int sessionId;

    public FfmpegTask(@NonNull String[] command, @NonNull ProgressRange range) {
        this.command = command;
        this.range = range;
    }

    @NonNull
    private File tempDir() {
        // Under the app's files folder; the result of mkdirsIfNeed is not checked.
        File dir = new File(AlContext.appContext().getFilesDir(), "m4399_temp");
        SdkFileIO.mkdirsIfNeed(dir);
        return dir;
    }

    @Nullable
    private String createLogFile() {
        String logPath = null;
        try {
            // createTempFile picks a unique name between the given prefix and suffix, so separate
            // runs get separate logs.
            File tempFile = File.createTempFile("ffmpeg_cmd_", ".log", tempDir());
            logPath = tempFile.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // null when the file could not be created; exec then gets a null log path, and no log is
        // read afterwards.
        return logPath;
    }

    public void cancel() {
        if (sessionId > 0) {
            Ffmpeg.cancel(sessionId);
        }
    }

    @NonNull
    @Override
    protected FfmpegResult doInBackground(@NonNull ProgressTask.ProgressCallback callback) {
        long start = SystemClock.elapsedRealtime();
        String logPath = createLogFile();
        SmoothProgress progressAnimator = new SmoothProgress(
                range.getEstimatedDuration(),
                range.getTargetRatio(),
                callback
        );
        progressAnimator.start();
        sessionId = Ffmpeg.exec(command, logPath);
        // Stays -1 when exec yields no positive session id.
        int exitCode = -1;
        if (sessionId > 0) {
            exitCode = Ffmpeg.waitFor(sessionId);
        }
        if (logPath != null) {
            String cmdDescription = SdkFileIO.read(logPath);
            Logger2.logger.d(cmdDescription);
        }
        // Stopped only after waitFor returns, so the progress shown keeps creeping, up to 0.99,
        // for as long as the command runs.
        progressAnimator.stop();
        long duration = SystemClock.elapsedRealtime() - start;
        Logger2.logger.d("duration:{0}", duration);
        return new FfmpegResult(exitCode, duration, logPath);
    }

    public interface ProgressRange {
        float getTargetRatio();

        float getEstimatedDuration();
    }

    /**
     * Produces progress in two phases on the main thread. LinearPhase moves with elapsed time up
     * to 0.94, then TailPhase adds tailStep per frame up to 0.99, after which nothing more is
     * reported. Each phase ends at its next frame once running is false.
     */
    protected static class SmoothProgress {
        private static final long frameDelayMs;
        private static final float linearLimit;
        private static final float tailLimit;
        private static final float tailStep;
        private static final Handler mainHandler;

        private final AtomicBoolean running = new AtomicBoolean(false);
        private final float estimatedDuration;
        private final float targetRatio;
        private final ProgressTask.ProgressCallback progressSink;

        static {
            frameDelayMs = 33L;
            linearLimit = 0.94F;
            tailLimit = 0.99F;
            // Going from 0.94 to 0.99 at this step takes about 0.05 / 2.75e-5 ≈ 1818 frames, at
            // least 60 s at 33 ms each.
            tailStep = 2.7500006e-05F;
            mainHandler = new Handler(Looper.getMainLooper());
        }

        public SmoothProgress(float estimatedDuration, float targetRatio, @NonNull ProgressTask.ProgressCallback progressSink) {
            this.estimatedDuration = estimatedDuration;
            this.targetRatio = targetRatio;
            this.progressSink = progressSink;
        }

        public void start() {
            running.set(true);
            // The phases are chained by callbacks: past its limit, the linear phase hands 0.94 to
            // a TailPhase that runs at once, and the end of the tail runs a NoopPhase, which ends
            // the chain.
            mainHandler.post(new LinearPhase(new PhaseCallback() {
                @Override
                public void onProgress(float ratio) {
                    new TailPhase(
                            new PhaseCallback() {
                                @Override
                                public void onProgress(float ratio) {
                                    new NoopPhase(null).run();
                                }
                            },
                            ratio
                    ).run();
                }
            }));
        }

        public void stop() {
            running.set(false);
        }

        private class LinearPhase extends PhaseRunnable {
            final long startTime = SystemClock.elapsedRealtime();

            public LinearPhase(@Nullable PhaseCallback callback) {
                super(callback);
            }

            @Override
            public void run() {
                if (!running.get()) {
                    return;
                }
                // Elapsed ms × targetRatio / estimatedDuration, so estimatedDuration is in ms. For
                // example, targetRatio 1 and an estimate of 10000 give 0.5 after 5000 ms and pass
                // 0.94 after 9400 ms.
                float ratio = (SystemClock.elapsedRealtime() - startTime) * targetRatio / estimatedDuration;
                if (ratio <= linearLimit) {
                    progressSink.onProgress(ratio);
                    mainHandler.postDelayed(this, frameDelayMs);
                } else {
                    // The frame that crosses the limit reports nothing to progressSink; the tail
                    // continues from exactly 0.94.
                    notifyProgress(linearLimit);
                }
            }
        }

        private class TailPhase extends PhaseRunnable {
            float currentProgress;

            public TailPhase(@Nullable PhaseCallback callback, float startProgress) {
                super(callback);
                this.currentProgress = startProgress;
            }

            @Override
            public void run() {
                if (!running.get()) {
                    return;
                }
                // The step is added before the check, so the first tail report is just above 0.94,
                // and progressSink never sees more than 0.99.
                currentProgress += tailStep;
                if (currentProgress <= tailLimit) {
                    progressSink.onProgress(currentProgress);
                    mainHandler.postDelayed(this, frameDelayMs);
                } else {
                    notifyProgress(currentProgress);
                }
            }
        }

        private static class NoopPhase extends PhaseRunnable {
            public NoopPhase(@Nullable PhaseCallback callback) {
                super(callback);
            }

            @Override
            public void run() {

            }
        }

        /**
         * Base of the phases; holds the optional callback that a phase calls when it finishes.
         */
        private abstract static class PhaseRunnable implements Runnable {
            private final PhaseCallback callback;

            public PhaseRunnable(@Nullable PhaseCallback callback) {
                this.callback = callback;
            }

            protected void notifyProgress(float ratio) {
                if (callback != null) {
                    callback.onProgress(ratio);
                }
            }
        }

        private interface PhaseCallback {
            void onProgress(float ratio);
        }
    }
}
