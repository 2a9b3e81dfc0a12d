/*
 * Lists the five delivery modes a subscription can choose, from inline on the posting thread to
 * always on the executor.
 */
package cn.m4399.operate.support.xbus;

/**
 * Where a subscriber is called: on the posting thread, on the main thread (inline when posted
 * there, or always queued), on a background thread (inline when posted off the main thread), or
 * always on the executor.
 */
public enum ThreadMode {
    POSTING, MAIN, MAIN_ORDERED, BACKGROUND, ASYNC
}
