/*
 * Stores and reads the last paid channel id under one SdkPreference key. Only this package can
 * write it; any caller can read it with a fallback.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.persist.SdkPreference;

/**
 * The channel of the last paid order, kept so that it is offered first next time.
 */
public class ChannelPreference {
    private static final String KEY_LAST_CHANNEL = "recharge_last_channel";

    public static String lastChannel(String def) {
        return SdkPreference.get(KEY_LAST_CHANNEL, def);
    }

    static void setLastChannel(String channelId) {
        SdkPreference.set(KEY_LAST_CHANNEL, channelId);
    }
}
