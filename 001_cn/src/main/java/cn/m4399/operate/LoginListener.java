/*
 * A code-and-message callback for single steps of a one-key login.
 */
package cn.m4399.operate;

/**
 * Gets the outcome of a one-key login step: code 0 is success.
 */
public interface LoginListener {
    void onResult(long code, String msg);
}
