/*
 * Records which user the current popup data belongs to. init stores the logged-in user's uid and
 * the current time, and reset clears both.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

/**
 * Whose popup data is current: set on a successful request, reset when the user changes or the
 * chain ends.
 */
class CouponCache {
    private String uid;
    private long createdAt;

    void init() {
        UserModel user = SdkProvider.getInstance().getUser();
        // With nobody logged in, the uid stays null.
        uid = user == null ? null : user.uid;
        createdAt = System.currentTimeMillis();
    }

    void reset() {
        uid = null;
        createdAt = 0;
    }
}
