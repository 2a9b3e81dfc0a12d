/*
 * Exposes ChainedResultTask's behaviour through a public constructor that passes the activity,
 * task source and listener straight through and adds nothing.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;

/**
 * The retrying task: network retry, failure retry, then the listener (ChainedResultTask's chain).
 */
public class DefaultResultTask<T> extends ChainedResultTask<T> {
    public DefaultResultTask(@NonNull Activity activity, @NonNull TaskSource<T> source, @NonNull AlListener<T> listener) {
        super(activity, source, listener);
    }
}
