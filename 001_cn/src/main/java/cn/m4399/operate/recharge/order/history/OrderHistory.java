/*
 * Wraps one OrderDatabase, opened when the singleton is first created. add inserts a model, finish
 * records the model's final status keyed by payId, and the query methods return the stored rows as
 * arrays.
 */
package cn.m4399.operate.recharge.order.history;

/**
 * The local order history: every posted order is added with status 2 (processing) and finished
 * with its pay status; a known outcome (any status but 2) is notified in the status bar.
 */
public class OrderHistory {
    private static final String DB_NAME = "m4399_ope_orders.db";
    private static final String TABLE_NAME = "orders";
    /* Orders older than 7 days are dropped when the store opens. */
    private static final int KEEP_MILLIS = 7 * 24 * 60 * 60 * 1000;

    private static OrderHistory instance;
    private final OrderDatabase database;

    private OrderHistory() {
        database = new OrderDatabase(DB_NAME, TABLE_NAME, KEEP_MILLIS);
    }

    public static synchronized OrderHistory instance() {
        if (instance == null) {
            instance = new OrderHistory();
        }
        return instance;
    }

    public void add(OrderDbModel model) {
        database.insert(model);
    }

    public void finish(OrderDbModel model, int status) {
        model.status = status;
        // Status 2 means still processing: no notification is sent and deliverState is left as it
        // was.
        if (status != 2) {
            OrderNotifier.deliverNotification(model);
            model.deliverState = 1;
        }
        // The update is keyed by payId, so the model must still carry the payId it was inserted
        // with.
        database.updateStatus(model.payId, model.status, model.deliverState);
    }

    public OrderDbModel[] queryByMark(String mark) {
        return database.queryByMark(mark);
    }

    public OrderDbModel[] queryAll() {
        return database.queryAll();
    }
}
