/*
 * Entry points of the coupon popup sequence. start sends the popup request through CouponManager,
 * and showNext hands control on to the new-coupon dialogs once the VIP step is over.
 */
package cn.m4399.operate.coupon;

/**
 * The order of the coupon popups after login: the request, then the VIP popup, then the
 * new-user groups (primary, secondary) and the expiry reminder, which NewCouponDialogs and
 * CouponHelper chain on from here.
 */
public final class CouponDialogChain {
    private CouponDialogChain() {
    }

    /**
     * After login: asks the server for this user's popups and shows them in order.
     */
    public static void start() {
        CouponManager.getInstance().requestPopup();
    }

    /**
     * Goes on after the VIP popup (closed, or absent).
     */
    static void showNext() {
        NewCouponDialogs.showCoupon();
    }
}
