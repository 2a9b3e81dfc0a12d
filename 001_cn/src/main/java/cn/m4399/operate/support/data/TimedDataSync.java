/*
 * get and syncAndGet share the instance lock, so when the data has expired, concurrent callers
 * wait while one of them fetches. A fetch that returns null leaves the data stale, and the next
 * get fetches again.
 */
package cn.m4399.operate.support.data;

/**
 * Cached data fetched on the caller's thread when empty or expired.
 */
public abstract class TimedDataSync<T> extends CachedData<T> {

    public TimedDataSync(long expireMillis) {
        super(expireMillis);
    }

    protected abstract T fetch();

    public synchronized T get() {
        return isExpired() ? syncAndGet() : data;
    }

    public synchronized T syncAndGet() {
        data = fetch();
        timestamp = System.currentTimeMillis();
        return data;
    }
}
