/*
 * A callback for SDK calls that return only a code and a message.
 */
package cn.m4399.operate;

/**
 * The result of an SDK call that gives no data: a code and a message.
 */
public interface OpeResultListener {
    void onResult(int code, String message);
}
