/*
 * Thin front over one GameBoxBuilder. openActivity and postCoupon set a route with its arguments,
 * withParams replaces the trace params, and launch opens the box through show, returning false
 * when the install dialog was shown instead. builder() changes nothing, so launching without a
 * target uses the builder's default game detail route.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;

/**
 * 以固定目标拉起游戏盒：活动页、发帖晒券，或 builder() 的游戏页；launch 交给 {@link GameBoxBuilder#show}
 */
public class GameBoxLauncher {
    private final GameBoxBuilder builder = new GameBoxBuilder();

    public GameBoxLauncher openActivity(int activityId, String url) {
        Bundle args = new Bundle();
        args.putInt("activity_id", activityId);
        args.putString("url", url);
        // A target set later replaces the route but keeps these extras, because router merges
        // bundles.
        builder.router("activity/detail", args);
        return this;
    }

    /**
     * @param couponIds 券 id 的 JSON 数组文本，如 ["1","2"]
     */
    public GameBoxLauncher postCoupon(String couponIds) {
        Bundle args = new Bundle();
        args.putString("coupon_ids", couponIds);
        builder.router("gamehub/post/coupon", args);
        return this;
    }

    /* The game's own page in the box, no other target. */
    public GameBoxLauncher builder() {
        return this;
    }

    public GameBoxLauncher withParams(PostParams params) {
        builder.params(params);
        return this;
    }

    public GameBoxLauncher params(PostParams params) { return withParams(params); }

    public boolean launch(Activity activity) {
        return builder.show(activity);
    }
}
