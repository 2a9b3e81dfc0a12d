/*
 * Runs ProgressTasks on a fixed-size thread pool, calling each task's execute with its callback on
 * a pool thread.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private final ExecutorService executor;

    public TaskExecutor(int threadCount) {
        this.executor = Executors.newFixedThreadPool(threadCount);
    }

    public <T> void submitTask(@NonNull final ProgressTask<T> task,
                               @NonNull final TaskCallback<T> callback) {
        // After shutdown, a new task is dropped without calling its callback; shutdown itself
        // still lets tasks already queued run.
        if (!executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    task.execute(callback);
                }
            });
        }
    }

    public void shutdown() {
        executor.shutdown();
    }
}
