/*
 * Implemented by receivers; onEvent is called with each XEvent delivered to them.
 */
package cn.m4399.operate.support.xbus;

public interface Subscriber {
    void onEvent(XEvent event);
}
