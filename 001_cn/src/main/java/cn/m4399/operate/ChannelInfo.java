/*
 * Holds one pay channel parsed from JSON, sorted by its mutable order field, which starts as the
 * server's order.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * One pay channel of the server's channel list. order is the sort position PayConfig sets from the
 * last used channel; defaultOrder is the server's.
 */
public class ChannelInfo implements Comparable<ChannelInfo> {
    public String id;
    public String name;
    public int order;
    public int defaultOrder;

    static ChannelInfo parse(JSONObject json) {
        ChannelInfo info = new ChannelInfo();
        info.id = json.optString("id");
        info.name = json.optString("name");
        // A missing order gives 0, which sorts ahead of any positive order.
        info.defaultOrder = json.optInt("order");
        // order starts equal to defaultOrder, so an untouched channel sorts by the server's
        // position.
        info.order = info.defaultOrder;
        return info;
    }

    public String id() {
        return id;
    }

    @Override
    public int compareTo(@NonNull ChannelInfo o) {
        // Ascending by order: order 1 comes before order 3. Equal orders compare as 0, so a stable
        // sort keeps their relative position.
        return order < o.order ? -1 : (order == o.order ? 0 : 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelInfo{id='" + id + "', name='" + name + "', order=" + order + '}';
    }
}
