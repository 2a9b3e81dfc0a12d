/*
 * Callback that receives one non-null AlResult, as ResultNotifier delivers it at the end of a
 * chain.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public interface ResultListener2<T> {
    void onResult(@NonNull AlResult<T> result);
}
