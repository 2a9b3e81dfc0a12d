/*
 * Creates an order for one user, numbered by Sign.md5 of the uid joined with System.nanoTime, so
 * repeated orders for the same uid get different numbers.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.security.Sign;

/**
 * One face verification of a user, under its own order number.
 */
public class FaceVerifyOrder {
    public final String uid;
    public final String orderNo;

    public FaceVerifyOrder(String uid) {
        this.uid = uid;
        this.orderNo = Sign.md5(uid + System.nanoTime());
    }

    /**
     * Starts the order; the returned callback reports each stage as an event of this order.
     */
    public FaceVerifyCallback start() {
        // Each call creates a new flow, so calling start twice runs two verifications under the
        // same order number.
        FaceVerifyFlow flow = new FaceVerifyFlow();
        flow.startVerify(this);
        return flow;
    }

    @Override
    public String toString() {
        return orderNo;
    }
}
