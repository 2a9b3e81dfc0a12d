/*
 * A read-only pairing of the order and its channel. ChannelPayment reads the order fields from it
 * and hands it back in every ChannelResult.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * What a channel pays: the order and the channel chosen for it.
 */
public class ChannelRequest {
    public final Order order;
    public final ChannelInfo channel;

    public ChannelRequest(Order order, ChannelInfo channel) {
        this.order = order;
        this.channel = channel;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelRequest{order=" + order + ", channel=" + channel + '}';
    }
}
