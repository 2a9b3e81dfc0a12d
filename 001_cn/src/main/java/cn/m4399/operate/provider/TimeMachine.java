/*
 * Runs a repeating tick on the main thread every interval seconds while it is started. Each tick
 * adds interval to every task's elapsed count, then calls the task's onTick with whether its cycle
 * is still running and how many seconds are left. start posts the first tick one interval later,
 * not at once, and stop removes the pending tick.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticking clock on the main thread: every interval seconds each task hears how far it is into
 * its cycle (in seconds).
 */
public class TimeMachine {
    private final long interval;
    private final List<Task> tasks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Looping over a copy lets onTick add or remove tasks without a
            // ConcurrentModificationException.
            for (Task task : new ArrayList<>(tasks)) {
                task.elapsed += interval;
                // With interval 1 and cycle 3, the ticks give (true, 2), (true, 1) and (false, 0),
                // then (false, 0) again on every later tick until the task is removed.
                task.onTick(task.elapsed < task.cycle, Math.max(0, task.cycle - task.elapsed), task.elapsed, task.cycle);
            }
            // Checked again because an onTick may have called stop during this tick.
            if (running) {
                handler.postDelayed(this, interval * 1000L);
            }
        }
    };

    public TimeMachine(long interval) {
        this.interval = interval;
    }

    public void start() {
        // A second start while running does not post a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, interval * 1000L);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    public void removeTask(Task task) {
        tasks.remove(task);
    }

    public abstract static class Task {
        final long cycle;
        long elapsed;

        public Task(int cycle) {
            this.cycle = cycle;
        }

        /**
         * @param isProgress true while the cycle is not over
         * @param last       seconds left of the cycle
         * @param elapsed    seconds since the task started
         * @param total      the cycle in seconds
         */
        public abstract void onTick(boolean isProgress, long last, long elapsed, long total);
    }
}
