/*
 * Implemented by BackgroundPoster and HandlerPoster to queue a delivery for later.
 */
package cn.m4399.operate.support.xbus;

interface Poster {
    void enqueue(Subscription sub, XEvent event);
}
