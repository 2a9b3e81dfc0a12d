/*
 * Keeps one process-wide flag in a static field, so every instance shares it: start and stop set
 * it, and isStarted lets the ball and panel read it.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.SdkConfig;

/**
 * The ball's hint: while started, the ball shows its red dot and the panel its hint text.
 */
class FabHint {
    private static boolean started;
    private SdkConfig settings;

    void bind(SdkConfig settings) {
        this.settings = settings;
    }

    void start() {
        started = true;
    }

    void stop() {
        started = false;
    }

    static boolean isStarted() {
        return started;
    }
}
