/*
 * Static factory that binds a host activity, a task source and a listener into an
 * AbstractResultTask. create returns a DefaultResultTask, and createAlt returns an
 * AlternativeResultTask built from the same three arguments.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;

public class TaskFactory {

    @NonNull
    public static <T> AbstractResultTask<T> create(@NonNull Activity host, @NonNull TaskSource<T> source,
                                                   @NonNull AlListener<T> listener) {
        return new DefaultResultTask<>(host, source, listener);
    }

    @NonNull
    public static <T> AbstractResultTask<T> createAlt(@NonNull Activity host, @NonNull TaskSource<T> source,
                                                      @NonNull AlListener<T> listener) {
        return new AlternativeResultTask<>(host, source, listener);
    }
}
