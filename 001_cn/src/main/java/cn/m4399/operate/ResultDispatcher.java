/*
 * A singleton holding the state of the payment in progress. pay captures the current user and the
 * first sorted channel, then hands the order to that channel's pay implementation. Every callback
 * from the channel goes through dispatch, which uses record to tell a new pay id from repeated
 * results for the same one. A new pay id creates and stores a history entry; a later or final
 * result finishes that entry with a status and posts the outcome. Each pay call overwrites user,
 * channel and record, so only one payment is tracked at a time.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.history.OrderDbModel;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

/**
 * Runs one payment and dispatches its results: pays the order through the first channel of the
 * sorted list, records the posted order in the history, finishes it with its pay status and hands
 * the outcome to OperateRuntime. Only code 0 (paid) is a success; a status still processing when
 * polling ends is reported as not paid.
 */
public class ResultDispatcher {
    public static final JULLogger logger = JUL.getLogger("Recharge");
    private static final ResultDispatcher INSTANCE = new ResultDispatcher();

    /**
     * Starts with an empty PayUser and a fresh ChannelInfo, so user() and channel() return objects
     * even before the first pay.
     */
    private PayUser user = new PayUser(null);
    private ChannelInfo channel = new ChannelInfo();
    /**
     * The history entry for the current pay id; it is null until the channel reports an id, and
     * every pay call resets it.
     */
    private OrderDbModel record;

    public static ResultDispatcher instance() {
        return INSTANCE;
    }

    /* The user paying now. */
    public PayUser user() {
        return user;
    }

    /* The channel paying now. */
    public ChannelInfo channel() {
        return channel;
    }

    void pay(Activity activity, Order order, PayConfig config) {
        user = new PayUser(SdkProvider.instance().userModel());
        // Always pays through the first sorted channel; with an empty channel list, get(0) throws.
        PayChannel model = new PayChannel(config.getSortedChannels().get(0).id);
        channel = model.getInfo();
        // Clearing record makes the first result of this payment count as a new pay id, even if it
        // repeats the previous payment's id.
        record = null;
        logger.v("Pay {0} through {1}", order, model);
        model.getPayImpl().pay(activity, new ChannelRequest(order, channel), new AlListener<ChannelResult>() {
            @Override
            public void onFinished(AlResult<ChannelResult> result) {
                dispatch(result);
            }
        });
    }

    private void dispatch(AlResult<ChannelResult> result) {
        ChannelResult data = result.data();
        // Without a pay id nothing was posted, so nothing is recorded and the channel's code is
        // posted as a failure.
        if (data.payId == null) {
            OperateRuntime.getInstance().postResult(new AlResult<Void>(result.code(), false, result.message()));
            return;
        }
        // A new pay id creates and stores the history entry; repeated results for the same id go
        // straight to finishing it.
        if (record == null || !data.payId.equals(record.payId)) {
            record = newRecord(data);
            OrderHistory.instance().add(record);
            // Applies only to a new pay id: the entry is stored, and the method returns without
            // finishing it or posting, so the next result for the same id finishes it.
            if (result.code() == 2 && result.success()) {
                // Posted; the status is still being polled.
                return;
            }
        }
        // Codes 0 to 3 are used as the status directly, and any other code becomes 2; for example,
        // code 5 finishes the entry with status 2 and code 1 with status 1.
        int status = result.code() >= 0 && result.code() <= 3 ? result.code() : 2;
        OrderHistory.instance().finish(record, status);
        // Paid needs both status 0 and a successful result; a failed result with code 0 still
        // posts paid as false, with the raw code passed on.
        boolean paid = status == 0 && result.success();
        if (paid) {
            // Only a paid order saves its channel as the last one used.
            ChannelPreference.setLastChannel(data.request.channel.id);
        }
        OperateRuntime.getInstance().postResult(new AlResult<Void>(result.code(), paid, result.message()));
    }

    /**
     * Fills the history entry from the current user, the product name, the runtime's game union
     * ("" without a channel config) and the order; payable starts equal to money.
     */
    private OrderDbModel newRecord(ChannelResult data) {
        OrderDbModel m = new OrderDbModel();
        PayConfig config = OperateRuntime.getInstance().getChannels();
        m.userId = user.uid;
        m.userName = user.name;
        m.gameName = SdkProvider.instance().config().product.name;
        m.gameUnion = config == null ? "" : config.gameUnion;
        m.money = data.request.order.money();
        m.commodity = data.request.order.commodity() == null ? "" : data.request.order.commodity();
        m.mark = data.request.order.mark();
        m.channelId = data.request.channel.id;
        m.payable = m.money;
        m.payId = data.payId;
        return m;
    }

    /**
     * The paying user as the pay server sees it; state is the account state as a number (0 when
     * it is not one).
     */
    public static class PayUser {
        public final String uid;
        public final String name;
        public final int state;

        PayUser(UserModel model) {
            uid = model == null ? null : model.uid;
            name = model == null ? null : model.nick;
            // Parses the text form of state, so any value that is not an integer, including a null
            // object's "null", gives 0.
            state = model == null ? 0 : parseState(String.valueOf(model.state));
        }

        private static int parseState(String state) {
            try {
                return Integer.parseInt(state);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
