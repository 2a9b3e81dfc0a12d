/*
 * Callback contract for asynchronous results: a status code, an optional message and an optional
 * payload.
 */
package cn.m4399.operate.support.data;

import android.support.annotation.Nullable;

public interface DataListener<T> {
    void onFinished(int code, @Nullable String msg, @Nullable T data);
}
