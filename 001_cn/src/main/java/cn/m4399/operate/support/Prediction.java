/*
 * A yes-or-no test on one item of type T.
 */
package cn.m4399.operate.support;

public interface Prediction<T> {
    boolean test(T item);
}
