/*
 * Receives progress ratios and the outcome of a task: an error, a cancel or a result.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public interface TaskCallback<T> {
    void onProgress(float ratio);

    void onError(@NonNull Throwable error);

    void onCancel();

    void onSuccess(@NonNull T result);
}
