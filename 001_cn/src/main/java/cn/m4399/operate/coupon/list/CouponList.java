/*
 * Parses a list node into a title and coupon items. The title comes from the node's config object,
 * and each coupon object gives a name, an integer quota and an expiry text.
 */
package cn.m4399.operate.coupon.list;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The list-type popup node (type 5): its title and the coupons it lists.
 */
public class CouponList {
    public String title;
    public final List<Item> items = new ArrayList<>();

    public void parseFrom(JSONObject node) {
        JSONObject config = node.optJSONObject("config");
        title = config == null ? "" : config.optString("title");
        // Clearing first means a second parseFrom on the same instance replaces the items instead
        // of appending to them.
        items.clear();
        JSONArray coupons = node.optJSONArray("coupons");
        if (coupons != null) {
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject c = coupons.optJSONObject(i);
                // Array entries that are not objects are skipped. Missing fields become empty
                // strings, and a missing quota becomes 0.
                if (c != null) {
                    items.add(new Item(c.optString("name"), c.optInt("quota"), c.optString("expire_time")));
                }
            }
        }
    }

    public static class Item {
        public final String name;
        public final int quota;
        public final String expireTime;

        Item(String name, int quota, String expireTime) {
            this.name = name;
            this.quota = quota;
            this.expireTime = expireTime;
        }
    }
}
