package cn.m4399.operate;

/**
 * Draws a channel's part of the pay page; the pay page itself is not part of this SDK slice, so
 * nothing is drawn yet.
 */
public interface ChannelLayout {
}
