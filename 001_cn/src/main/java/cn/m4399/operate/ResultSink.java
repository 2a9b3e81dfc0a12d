/*
 * Each ResultHandler is given one; calling next runs the following handler with the result passed
 * in.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

/**
 * Passes a result on to the next handler of a ResultChain.
 */
public interface ResultSink<T> {
    void next(@NonNull AlResult<T> result);
}
