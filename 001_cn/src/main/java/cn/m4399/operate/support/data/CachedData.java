/*
 * Keeps data together with the time it was set; subclasses assign both. isDataStale compares their
 * age with expireMillis, so with expireMillis 0 the data turns stale one millisecond after it is
 * set.
 */
package cn.m4399.operate.support.data;

/**
 * Data kept for a time: stale when there is none yet or it is older than expireMillis.
 */
public abstract class CachedData<T> {

    protected final long expireMillis;
    protected T data;
    protected long timestamp;

    public CachedData(long expireMillis) {
        this.expireMillis = expireMillis;
    }

    protected boolean isDataStale() {
        return data == null || System.currentTimeMillis() - timestamp > expireMillis;
    }

    public boolean isExpired() {
        return isDataStale();
    }
}
