/*
 * Runs one FFmpeg stream-copy cut of a recording on a shared executor and, when it ends, tells the
 * owner's storage which file to list. On a good cut that is the output as type 2, and the input is
 * deleted; otherwise it is the untouched input as type 1. The constructor only stores paths and
 * times, nothing happens until run() is called, and the outcome is reported only through the
 * callback.
 */
package cn.m4399.operate.video.record.container;

import android.support.annotation.NonNull;

import cn.m4399.operate.FfmpegResult;
import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.TaskExecutor;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.Locale;

/**
 * Cuts a long recording to its last part with FFmpeg: the first discardedMs are dropped and the
 * next keptMs go to output, which is registered (type 2) in place of the input. If the cut fails,
 * the input is kept whole as a draft (type 1), listed in the drafts until it is published.
 */
class TrimTask implements Runnable {
    /**
     * Static, so every trim task is queued on the same executor.
     */
    private static final TaskExecutor EXECUTOR = new TaskExecutor(1);

    private final RecordManager owner;
    private final String input;
    private final long discardedMs;
    private final long keptMs;
    private final String output;

    TrimTask(RecordManager owner, String input, long discardedMs, long keptMs, String output) {
        this.owner = owner;
        this.input = input;
        this.discardedMs = discardedMs;
        this.keptMs = keptMs;
        this.output = output;
    }

    @Override
    public void run() {
        // -ss placed before -i seeks the input before reading it, -c copy copies the streams
        // without re-encoding, and -y overwrites an existing output file; for discardedMs 90000
        // and keptMs 30000 the times passed are 90.000 and 30.000.
        String[] command = {"-ss", seconds(discardedMs), "-i", input, "-t", seconds(keptMs),
                "-c", "copy", "-y", output};
        new FfmpegTask(command, new FfmpegTask.ProgressRange() {
            @Override
            public float getTargetRatio() {
                return 1f;
            }

            // For keptMs 60000 the estimate is 3000 ms; below 20000 ms of kept video the 1000 ms
            // floor applies.
            @Override
            public float getEstimatedDuration() {
                // The expected run time in ms: stream copy takes about 1 ms per 20 ms of video.
                return Math.max(1000f, keptMs / 20f);
            }
        }).executeOn(EXECUTOR, new TaskCallback<FfmpegResult>() {
            @Override
            public void onProgress(float ratio) {
            }

            @Override
            public void onError(@NonNull Throwable error) {
                Logger2.logger.e("trim {0} failed: {1}", input, error);
                owner.storage.updateRecord(input, 1);
            }

            // A cancelled trim changes no record, so the input keeps whatever type it had.
            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(@NonNull FfmpegResult result) {
                Logger2.logger.d("trim {0} -> {1}: exit {2}", input, output, result.exitCode);
                // Only exit code 0 counts as a good cut; the output is registered before the input
                // file is removed.
                if (result.exitCode == 0) {
                    owner.storage.updateRecord(output, 2);
                    SdkFileIO.rm(input);
                } else {
                    owner.storage.updateRecord(input, 1);
                }
            }
        });
    }

    private static String seconds(long ms) {
        // Locale.US keeps the decimal separator a dot whatever the device locale, as FFmpeg time
        // values need; 1500 ms gives 1.500.
        return String.format(Locale.US, "%.3f", ms / 1000f);
    }
}
