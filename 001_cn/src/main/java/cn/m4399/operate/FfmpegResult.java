/*
 * Immutable record of one command run. success is true only for exit code 0, so -1 and every other
 * non-zero code count as failure.
 */
package cn.m4399.operate;

/**
 * The outcome of one ffmpeg command: its exit code (0 is success, -1 when it never started), how
 * long it ran and where its log was written.
 */
public class FfmpegResult {
    public final int exitCode;
    public final long durationMs;
    public final String logPath;

    public FfmpegResult(int exitCode, long durationMs, String logPath) {
        this.exitCode = exitCode;
        this.durationMs = durationMs;
        this.logPath = logPath;
    }

    public boolean success() {
        return exitCode == 0;
    }
}
