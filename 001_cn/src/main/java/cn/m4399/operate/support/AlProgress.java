/*
 * Adds start and progress callbacks that do nothing by default, so subclasses override only the
 * ones they use.
 */
package cn.m4399.operate.support;

/**
 * A listener that is also told of the start and the progress of a long job.
 */
public abstract class AlProgress<T> implements AlListener<T> {

    public void onStart() {
    }

    public void onProgress(long cur, long total) {
    }
}
