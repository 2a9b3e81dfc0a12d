/*
 * Answers two layout questions for SDK dialogs. The orientation is read from the game's
 * OperateConfig on every call. The PC check is computed from the app context's configuration and
 * cached in forPc until a refresh is asked.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.res.Configuration;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AlContext;

/**
 * How SDK dialogs lay out: across a landscape game, and whether the screen is a PC-sized one.
 */
public class LayoutConfig {
    /**
     * Null until first computed; a Boolean so the unset state differs from false.
     */
    private Boolean forPc;

    /** True unless the game set a portrait orientation. */
    public boolean isForHorizontal() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        return config == null || !config.isPortrait();
    }

    /**
     * A desk device or a screen at least 720 dp on its short side.
     *
     * @param refresh look at the screen again instead of the last answer
     */
    public boolean isForPc(boolean refresh) {
        Context context = AlContext.appContext();
        // Without an app context the answer is false and nothing is cached, so a later call
        // computes it.
        if (context == null) {
            return false;
        }
        if (forPc == null || refresh) {
            Configuration c = context.getResources().getConfiguration();
            // Example: a phone at 411 dp on its short side gives false unless it is in desk mode;
            // a tablet at 800 dp gives true.
            forPc = (c.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK
                    || c.smallestScreenWidthDp >= 720;
        }
        return forPc;
    }
}
