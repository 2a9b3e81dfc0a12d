/*
 * Prepares recharge for games that use only that part: it runs SDK init if needed, then loads the
 * pay config and reports a code.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * The recharge-only init (OperateGate.initOperate): inits the SDK with the config when that has
 * not been done, and loads the pay config and channels. The listener hears 0 when the pay config
 * is ready, else 5 with the reason.
 */
public class RechargeHelper {

    public static void init(Activity activity, OperateConfig config, final OpeResultListener listener) {
        if (!InitManager.isInited()) {
            // An SDK that is already initialized is not initialized again, and the config passed
            // here is then not used.
            InitManager.init(activity, config);
        }
        OperateRuntime.getInstance().loadConfig(new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                OperateRuntime.logger.v("Recharge init: {0}", result);
                if (listener != null) {
                    // The listener is optional. A failed pay config or channels request gives 5
                    // with that request's message.
                    listener.onResult(result.success() ? 0 : 5, result.message());
                }
            }
        });
    }
}
