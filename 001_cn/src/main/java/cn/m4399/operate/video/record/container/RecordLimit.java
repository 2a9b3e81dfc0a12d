/*
 * Gives the kept length, 300 seconds or five minutes, through maxSeconds.
 */
package cn.m4399.operate.video.record.container;

/**
 * The longest part of a recording that is kept; a longer recording is trimmed to its last part.
 */
public class RecordLimit {
    private static final int MAX_SECONDS = 300;

    public static int maxSeconds() {
        return MAX_SECONDS;
    }
}
