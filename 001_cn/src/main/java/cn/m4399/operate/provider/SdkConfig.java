/*
 * Parses the config answer into nested holders that exist from construction, so oneKey is the only
 * part that can be null. isSuccess accepts an answer only from both the HTTP status and the body
 * code. parse reads each section through opt, which turns a missing section into an empty object,
 * so every field then keeps its current value. The whole result is also handed to ActionRouter.
 * Parsing twice into the same instance keeps the values that the second answer omits.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The game's config fetched from the server at init (the result object of the answer). A part the
 * answer leaves out keeps its defaults.
 */
public class SdkConfig implements ResponseModel {
    public final Game game = new Game();
    public final Client client = new Client();
    public final Product product = new Product();
    public final GameBoxInfo gameBoxInfo = new GameBoxInfo();
    public final UpgradeConfig upgradeConfig = new UpgradeConfig();
    public final AvatarRule avatarRule = new AvatarRule();
    public final UserCenter userCenter = new UserCenter();
    public final Features features = new Features();
    public final ActivityCheck activityCheck = new ActivityCheck();
    /**
     * Set only by parse, from an onekey object that may be absent; what that yields is up to
     * ClientConfig.parse.
     */
    public ClientConfig oneKey;

    @Override
    public boolean isSuccess(int httpCode, JSONObject root) {
        // Both must be 200: e.g. HTTP 200 with body code 500 is rejected.
        return httpCode == 200 && root.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject result) {
        // Each optX falls back to the field's current value, so a missing key leaves the default
        // or the earlier value.
        JSONObject o = opt(result, "game");
        game.id = o.optString("id", game.id);
        game.name = o.optString("name", game.name);
        o = opt(result, "client");
        client.id = o.optString("id", client.id);
        client.clientId = client.id;
        o = opt(result, "product");
        product.name = o.optString("name", product.name);
        o = opt(result, "game_box");
        gameBoxInfo.gameCount = o.optInt("game_count", gameBoxInfo.gameCount);
        gameBoxInfo.hasForum = o.optBoolean("has_forum", gameBoxInfo.hasForum);
        gameBoxInfo.forumLink = o.optString("forum_link", gameBoxInfo.forumLink);
        gameBoxInfo.tabName = o.optString("tab_name", gameBoxInfo.tabName);
        o = opt(result, "upgrade");
        upgradeConfig.customizedDisabled = o.optBoolean("customized_disabled", upgradeConfig.customizedDisabled);
        o = opt(result, "avatar");
        avatarRule.from = o.optString("from", avatarRule.from);
        avatarRule.to = o.optString("to", avatarRule.to);
        o = opt(result, "user_center");
        userCenter.couponTab = o.optString("coupon_tab", userCenter.couponTab);
        userCenter.myCouponTab = o.optString("my_coupon_tab", userCenter.myCouponTab);
        o = opt(result, "features");
        features.comment = o.optBoolean("comment", features.comment);
        o = opt(result, "activity_check");
        activityCheck.enabled = o.optBoolean("enabled", activityCheck.enabled);
        // Unlike the other sections, onekey is passed on raw, null when absent or not an object,
        // with no empty-object fallback.
        oneKey = ClientConfig.parse(result.optJSONObject("onekey"));
        // The whole result, not one section, goes to ActionRouter.
        ActionRouter.updateRuntime(result);
    }

    /**
     * Never returns null: an absent or non-object key gives a fresh empty object.
     */
    private static JSONObject opt(JSONObject result, String key) {
        JSONObject o = result.optJSONObject(key);
        return o != null ? o : new JSONObject();
    }

    public static class Game {
        public String id = "";
        public String name = "";
    }

    /** id and clientId are the same value (callers read both names). */
    public static class Client {
        public String id = "";
        public String clientId = "";
    }

    public static class Product {
        public String name = "";
    }

    /**
     * gameCount stays 0 and hasForum false when the answer has no game_box.
     */
    public static class GameBoxInfo {
        public int gameCount;
        public boolean hasForum;
        public String forumLink = "";
        public String tabName = "";
    }

    public static class UpgradeConfig {
        /** The SDK's own upgrade check is turned off for this game. */
        public boolean customizedDisabled;
    }

    /** Avatar URLs are rewritten by replacing from with to. */
    public static class AvatarRule {
        public String from = "";
        public String to = "";
    }

    public static class UserCenter {
        public String couponTab = "";
        public String myCouponTab = "";
    }

    public static class Features {
        public boolean comment;
    }

    /**
     * Off unless the answer turns it on.
     */
    public static class ActivityCheck {
        public boolean enabled;
    }
}
