/*
 * Reports trace 0, opens the game box on this game with the external-update trace text, and then
 * gives the listener code 0 with the external-update message.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.Res;

/**
 * Upgrade through the game box: opens the box on this game (the box offers the new version there)
 * and traces the choice. The listener gets 0 once the box is launched.
 */
public class GameBoxUpgrader {

    public static void upgrade(Activity activity, OpeResultListener l) {
        UpgradeTrace.report(0);
        new GameBoxLauncher().builder().params(new PostParams()
                .put(Res.getString(Res.string("m4399_ope_upd_check_external_update_trace")))).launch(activity);
        // The listener gets 0 whatever launch returned, including when it fell back to the install
        // dialog.
        l.onResult(0, Res.getString(Res.string("m4399_ope_upd_check_external_update")));
    }
}
