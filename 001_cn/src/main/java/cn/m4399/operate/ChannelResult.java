/*
 * A read-only pair built by ChannelPayment for every callback: the request it was given, and the
 * pay id once an order exists.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * The outcome of a channel payment: the pay id the server gave the order (null when no order was
 * made) and the pay status result.
 */
public class ChannelResult {
    /**
     * Null when the order post or the captcha did not succeed.
     */
    public final String payId;
    public final ChannelRequest request;

    public ChannelResult(String payId, ChannelRequest request) {
        this.payId = payId;
        this.request = request;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelResult{payId='" + payId + "', request=" + request + '}';
    }
}
