/*
 * run is given a non-null AlListener, which receives the outcome of the work.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;

/**
 * The work a result task runs; it reports its one result to the given listener.
 */
public interface TaskSource<T> {
    void run(@NonNull AlListener<T> listener);
}
