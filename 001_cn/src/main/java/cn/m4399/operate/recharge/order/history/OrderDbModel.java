/*
 * One row of the order history. bindArgs flattens the fields for a positional insert, and
 * fromCursor rebuilds a model from a query row by column name. A new model starts as processing,
 * with its creation time taken at construction.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;
import android.support.annotation.NonNull;

/**
 * One row of the order history. status: 0 paid, 1 timed out, 2 processing, 3 failed.
 * deliverState: 1 once the result notification went out.
 */
public class OrderDbModel {
    public String userId;
    public String userName;
    public String serverId = "";
    public String gameName;
    public String gameUnion;
    public int money;
    public String commodity;
    public String mark;
    public String passThrough = "";
    public int supportExcess;
    public String channelId;
    public int payable;
    public String payId;
    public String couponId = "";
    public String couponName = "";
    public int couponAmount;
    /**
     * Milliseconds since the epoch as a decimal string, taken when the model is built, not when it
     * is inserted.
     */
    public String createAt = String.valueOf(System.currentTimeMillis());
    /**
     * New orders start as processing; OrderHistory.finish sets the final status.
     */
    public int status = 2;
    public int deliverState;

    /* In the column order of the table. */
    Object[] bindArgs() {
        // The order is positional: adding or moving a field means changing this array and the
        // table's column order together, or values land in the wrong columns.
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity, mark,
                passThrough, supportExcess, channelId, payable, payId, couponId, couponName,
                couponAmount, createAt, status, deliverState};
    }

    static OrderDbModel fromCursor(Cursor c) {
        OrderDbModel m = new OrderDbModel();
        // Columns are looked up by name, so their order in the query doesn't matter. A NULL stored
        // text replaces a field's empty-string default with null.
        m.userId = c.getString(c.getColumnIndex("userId"));
        m.userName = c.getString(c.getColumnIndex("userName"));
        m.serverId = c.getString(c.getColumnIndex("serverId"));
        m.gameName = c.getString(c.getColumnIndex("gameName"));
        m.gameUnion = c.getString(c.getColumnIndex("gameUnion"));
        m.money = c.getInt(c.getColumnIndex("money"));
        m.commodity = c.getString(c.getColumnIndex("commodity"));
        m.mark = c.getString(c.getColumnIndex("mark"));
        m.passThrough = c.getString(c.getColumnIndex("passThrough"));
        m.supportExcess = c.getInt(c.getColumnIndex("supportExcess"));
        m.channelId = c.getString(c.getColumnIndex("channelId"));
        m.payable = c.getInt(c.getColumnIndex("payable"));
        m.payId = c.getString(c.getColumnIndex("payId"));
        m.couponId = c.getString(c.getColumnIndex("couponId"));
        m.couponName = c.getString(c.getColumnIndex("couponName"));
        m.couponAmount = c.getInt(c.getColumnIndex("couponAmount"));
        m.createAt = c.getString(c.getColumnIndex("createAt"));
        m.status = c.getInt(c.getColumnIndex("status"));
        m.deliverState = c.getInt(c.getColumnIndex("deliverState"));
        return m;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the game, server, coupon and pass-through fields.
        return "OrderDbModel{payId='" + payId + "', mark='" + mark + "', money=" + money
                + ", commodity='" + commodity + "', channelId='" + channelId + "', userId='" + userId
                + "', createAt=" + createAt + ", status=" + status + ", deliverState=" + deliverState + '}';
    }
}
