/*
 * Serves cached data through a callback and reloads it only when the inherited expiry check says
 * it is stale. Callers use get, which either answers at once from the cache or hands the caller's
 * input (or an empty ChainedMap) to the subclass's load. A successful load replaces the cached
 * value and restarts its timestamp.
 */
package cn.m4399.operate.support.data;

import android.support.annotation.Nullable;

import cn.m4399.operate.support.ChainedMap;

public abstract class TimedDataAsync<T> extends CachedData<T> {

    public TimedDataAsync(long expireMillis) {
        super(expireMillis);
    }

    public void get(DataListener<T> listener) {
        get(new ChainedMap<String, Object>(), listener);
    }

    public void get(ChainedMap<String, Object> input, final DataListener<T> listener) {
        if (isExpired()) {
            load(input, new DataListener<T>() {
                @Override
                public void onFinished(int code, @Nullable String msg, @Nullable T data) {
                    // A null result keeps the previous cache and timestamp, so the listener gets
                    // load's code and message together with the stale value, which may itself be
                    // null.
                    if (data != null) {
                        TimedDataAsync.this.data = data;
                        timestamp = System.currentTimeMillis();

                        listener.onFinished(code, msg, TimedDataAsync.this.data);
                    } else {
                        listener.onFinished(code, msg, TimedDataAsync.this.data);
                    }
                }
            });
        } else {
            listener.onFinished(0, "ok", data);
        }
    }

    /**
     * When cached data expired, use this method to update cached data.
     *
     * @param listener Called when task finished.
     */
    protected abstract void load(ChainedMap<String, Object> data, DataListener<T> listener);
}
