package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public abstract class ProgressTask<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task and reports its progress and outcome on the main thread.
     */
    final void execute(@NonNull final TaskCallback<T> callback) {
        // Notify begin.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(0);
            }
        });

        // doInBackground runs on the calling thread. Only the callbacks go through the main
        // looper, in posting order.
        try {
            // Call compute method for bg, and notify progress.
            final T result = doInBackground(new ProgressCallback() {
                @Override
                public void onProgress(final float progress) {
                    // Progress values are forwarded as given, without clamping.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress);
                        }
                    });
                }
            });
            // Notify finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress is forced to 1 before onSuccess, whatever the task last reported.
                    // An error skips this and only onError is posted.
                    callback.onProgress(1);
                    callback.onSuccess(result);
                }
            });
        } catch (final Throwable error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Executing the task on a executor.
     *
     * @see ProgressTask#execute(TaskCallback)
     */
    public void executeOn(@NonNull TaskExecutor executor, @NonNull TaskCallback<T> callback) {
        executor.submitTask(this, callback);
    }

    /**
     * Compute the result in thread.
     * @return Final result.
     */
    @NonNull
    protected abstract T doInBackground(@NonNull ProgressCallback callback);

    protected interface ProgressCallback {
        /**
         * Notify the progress, and should be called inside {@link ProgressTask#doInBackground}.
         */
        void onProgress(float progress);
    }
}
