/*
 * Single-method callback with no arguments or return value, invoked through onRetry.
 */
package cn.m4399.operate;

public interface RetryCallback {
    void onRetry();
}
