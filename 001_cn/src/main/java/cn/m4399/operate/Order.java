/*
 * Turns the game's recharge map into a fixed amount, mark and commodity, all read once in the
 * constructor.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * One recharge order as the game gives it: OperateCenter.recharge puts the amount (a decimal
 * string), the game's order mark and the commodity name into a map under "money", "mark" and
 * "commodity".
 */
public class Order {
    public static final String KEY_MONEY = "money";
    public static final String KEY_MARK = "mark";
    public static final String KEY_COMMODITY = "commodity";

    /**
     * The mark's length limit and allowed characters; Order keeps them for other code and does not
     * check the mark itself.
     */
    public static final int MARK_MAX_LENGTH = 32;
    public static final String MARK_CHARSETS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-|";

    private final int money;
    private final String mark;
    private final String commodity;

    public Order(Map<String, String> info) {
        this.money = parseMoney(info.get(KEY_MONEY));
        // The mark and commodity are kept as given, null included.
        this.mark = info.get(KEY_MARK);
        this.commodity = info.get(KEY_COMMODITY);
    }

    /* A missing or unreadable amount reads as 0, which the order checks refuse. */
    private static int parseMoney(String money) {
        try {
            // The string is trimmed first, so " 6 " gives 6. "6.5" or "" throw and give 0, and a
            // null string fails on trim and also gives 0.
            return Integer.parseInt(money.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    @NonNull
    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity + "'}";
    }
}
