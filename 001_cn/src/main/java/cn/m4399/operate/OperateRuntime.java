/*
 * Runs a recharge in three stages: get the pay config (kept after the first full load), check the
 * order, then pay. recharge keeps the game's listener and builds the Order. loadConfig chains two
 * posts, pay config first and channels second, and postResult delivers the end result once and
 * clears the listener. The config and the listener are singleton state shared by every recharge.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * The recharge runtime: loads the pay config and channels from the pay server, checks the order
 * (PayChecker), has ResultDispatcher pay it and ends the recharge with one result to the game's
 * listener.
 */
public class OperateRuntime {
    public static final JULLogger logger = JUL.getLogger("Recharge");
    private static final OperateRuntime INSTANCE = new OperateRuntime();

    private PayConfig payConfig;
    private OperateCenter.OnRechargeFinishedListener listener;

    public static OperateRuntime getInstance() {
        return INSTANCE;
    }

    /* The pay config with its channels; null until loaded. */
    public PayConfig getChannels() {
        return payConfig;
    }

    public void recharge(final Activity activity, Map<String, String> rechargeInfo,
            OperateCenter.OnRechargeFinishedListener l) {
        // A new recharge replaces any listener still waiting, so only the latest caller hears
        // postResult.
        this.listener = l;
        final Order order = new Order(rechargeInfo);
        logger.v("Recharge {0}", order);
        AlListener<PayConfig> next = new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                // Runs whether or not the load succeeded; the check gets payConfig as it stands,
                // which is still null when loading failed.
                if (new PayChecker().canRecharge(order, payConfig, activity)) {
                    ResultDispatcher.instance().pay(activity, order, payConfig);
                }
            }
        };
        // Once a full load has set payConfig, later recharges skip both requests, and nothing here
        // loads it again.
        if (payConfig != null) {
            next.onFinished(new AlResult<>(AlResult.OK, payConfig));
        } else {
            loadConfig(next);
        }
    }

    /* Loads the pay config, then the channels; payConfig is set only when both arrived. */
    void loadConfig(final AlListener<PayConfig> listener) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // With no config set, the requests carry an empty game key.
        final String gameKey = config == null ? "" : config.getGameKey();
        Request.post().api(ApiUrls.payConfigApi).loggable(logger)
                .body("game_key", gameKey)
                .execute(PayConfig.class, new AlListener<PayConfig>() {
                    @Override
                    public void onFinished(final AlResult<PayConfig> pay) {
                        if (!pay.success()) {
                            // A failed pay config answer ends here, so the channels request is
                            // never sent.
                            listener.onFinished(pay);
                            return;
                        }
                        Request.post().api(ApiUrls.channelsApi).loggable(logger)
                                .body("game_key", gameKey)
                                .execute(ChannelConfig.class, new AlListener<ChannelConfig>() {
                                    @Override
                                    public void onFinished(AlResult<ChannelConfig> channels) {
                                        if (channels.success()) {
                                            pay.data().updateChannels(channels.data());
                                            payConfig = pay.data();
                                            logger.v("Pay config: {0}", payConfig);
                                        }
                                        // Called on both branches, so the listener always hears
                                        // once. After a channels failure payConfig stays unset,
                                        // and the next recharge loads again.
                                        listener.onFinished(new AlResult<>(channels, pay.data()));
                                    }
                                });
                    }
                });
    }

    /* Ends the recharge: the game's listener hears the result once. */
    public void postResult(AlResult<Void> result) {
        logger.v("Recharge result: {0}", result);
        OperateCenter.OnRechargeFinishedListener l = listener;
        // Cleared before the call, so a second postResult, even one made from inside the callback,
        // finds null and reports nothing.
        listener = null;
        if (l != null) {
            l.onRechargeFinished(result.success(), result.code(), result.message());
        }
    }
}
