/*
 * Bus event whose id tells whether the coupon popup's user center closed (1) or opened (2).
 * Instances are made only through obtain, from inside this package.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.support.xbus.XEvent;

/**
 * Posted on XBus when the user center opened from a coupon popup closes (1) or opens (2).
 */
public class CouponEvent extends XEvent {
    public static final int USER_CENTER_CLOSED = 1;
    public static final int USER_CENTER_OPENED = 2;

    private CouponEvent(int id) {
        super(id);
    }

    static CouponEvent obtain(int id) {
        return new CouponEvent(id);
    }
}
