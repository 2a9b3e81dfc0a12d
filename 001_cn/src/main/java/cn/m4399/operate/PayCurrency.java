/*
 * Reads the game currency from the pay config JSON.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The game currency of the pay config: its name and how many units one yuan buys.
 */
public class PayCurrency {
    public final String name;
    public final int rate;

    public PayCurrency(JSONObject pay) {
        this.name = pay.optString("currency_name");
        // A missing rate reads as 1, so one yuan buys one unit. With a rate of 10, 6 yuan buy 60
        // units.
        this.rate = pay.optInt("currency_rate", 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "PayCurrency{name='" + name + "', rate=" + rate + '}';
    }
}
