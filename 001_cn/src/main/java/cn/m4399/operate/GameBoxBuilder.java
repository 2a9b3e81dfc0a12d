/*
 * Builds an explicit router Intent for the game box and opens it. Target methods set routerUrl,
 * which defaults to the game detail page, and add extras; for routerUrl the last target call wins,
 * while extras accumulate. intent() adds game, client, user and device identity from SdkProvider
 * plus the trace from params. show starts the intent only when the box is installed and resolves
 * it; otherwise it opens GameBoxInstallDialog with sourceRes as the trace.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * 拉起游戏盒（com.m4399.gamecenter）的路由 Intent：选择目标页面，再 show 打开；
 * 游戏盒未安装或不支持该 Intent 时弹出安装游戏盒的对话框
 */
public class GameBoxBuilder {
    static final String PACKAGE = "com.m4399.gamecenter";
    static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    static final String KEY_TAB = "com.m4399.gamecenter.tab.current.item";

    private String routerUrl = "gamedetail/activity";
    private final Bundle extras = new Bundle();
    private PostParams params = new PostParams();
    /**
     * 0 means no source, and the install dialog then adds no trace text.
     */
    private int sourceRes;

    /**
     * @param sourceRes 来源说明的字符串资源，作为追踪信息带给游戏盒
     */
    public GameBoxBuilder from(int sourceRes) {
        this.sourceRes = sourceRes;
        // The resolved text is also recorded in params, which intent() sends as
        // intent_external_trace.
        params.add(Res.getString(sourceRes));
        return this;
    }

    public GameBoxBuilder defaultTab() {
        // Sets tab index 0 under KEY_TAB and leaves routerUrl as it was.
        extras.putInt(KEY_TAB, 0);
        return this;
    }

    public GameBoxBuilder forum() {
        routerUrl = "gamehub/forum";
        return this;
    }

    public GameBoxBuilder link(String url) {
        routerUrl = "webview";
        extras.putString("url", url);
        return this;
    }

    public GameBoxBuilder tag(String tag) {
        routerUrl = "gamedetail/tag";
        extras.putString("tag", tag);
        return this;
    }

    public GameBoxBuilder tab(int target, String name) {
        extras.putInt(KEY_TAB, target);
        extras.putString("tab_name", name);
        return this;
    }

    public GameBoxBuilder extra(int extra, String tabName, String source) {
        // Switches to the same forum route as forum() and adds forum-specific extras.
        routerUrl = "gamehub/forum";
        extras.putInt("forum_extra", extra);
        extras.putString("tab_name", tabName);
        extras.putString("extra_source", source);
        return this;
    }

    public GameBoxBuilder video(String logo, String video, String thumb, long size, int seconds) {
        routerUrl = "video/publish";
        extras.putString("logo_path", logo);
        extras.putString("video_path", video);
        extras.putString("thumb_path", thumb);
        extras.putLong("video_size", size);
        extras.putInt("video_duration", seconds);
        return this;
    }

    GameBoxBuilder router(String routerUrl, Bundle args) {
        this.routerUrl = routerUrl;
        // putAll merges args into extras, so keys set earlier by other calls remain unless args
        // overrides them.
        extras.putAll(args);
        return this;
    }

    GameBoxBuilder params(PostParams params) {
        // Replaces params entirely, so any text added earlier by from is no longer sent.
        this.params = params;
        return this;
    }

    Intent intent() {
        Intent intent = new Intent(ACTION_ROUTER);
        // setPackage makes the intent resolve only to the game box package.
        intent.setPackage(PACKAGE);
        intent.putExtra("routerUrl", routerUrl);
        intent.putExtras(extras);
        SdkProvider sp = SdkProvider.instance();
        // The game and client ids are added only when a config with a game is loaded.
        if (sp.config() != null && sp.config().game != null) {
            intent.putExtra("game_id", sp.config().game.id);
            intent.putExtra("client_id", sp.config().client.clientId);
        }
        // The uid and access token are added only when a user is signed in.
        if (sp.user() != null) {
            intent.putExtra("uid", sp.user().uid);
            intent.putExtra("access_token", sp.user().accessToken);
        }
        intent.putExtra("device_id", sp.deviceId());
        intent.putExtra("intent_external_trace", params.build());
        return intent;
    }

    /**
     * @return true 已拉起游戏盒；false 时已提示安装游戏盒
     */
    public boolean show(Activity activity) {
        Intent intent = intent();
        // Both checks are needed: an installed box that cannot resolve the router intent fails
        // isIntentSupported and falls through to the install dialog.
        if (AlChecker.isGameBoxInstalled() && AlChecker.isIntentSupported(intent)) {
            AlLog.d("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
            activity.startActivity(intent);
            return true;
        }
        new GameBoxInstallDialog().show(activity, false, sourceRes);
        return false;
    }

    /**
     * 把视频交给游戏盒发布；拉起游戏盒即回调成功，否则提示安装并回调失败
     */
    public void share(Activity activity, AlListener<Void> callback, int sourceRes) {
        // A different sourceRes is applied through from, which also records its text in the trace;
        // an equal one is not recorded a second time.
        if (this.sourceRes != sourceRes) {
            from(sourceRes);
        }
        // show runs synchronously, so the callback gets OK or BAD before share returns.
        callback.onFinished(show(activity) ? AlResult.OK : AlResult.BAD);
    }
}
