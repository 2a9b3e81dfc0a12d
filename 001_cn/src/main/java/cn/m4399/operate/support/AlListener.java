/*
 * A callback that receives the AlResult of a finished SDK operation.
 */
package cn.m4399.operate.support;

public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
