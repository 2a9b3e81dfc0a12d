/*
 * One step of a result chain: it is handed an AlResult and a ResultSink to work with.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public interface ResultHandler<T> {
    void handle(@NonNull AlResult<T> result, @NonNull ResultSink<T> sink);
}
