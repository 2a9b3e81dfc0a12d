/*
 * Static entry points the game calls into the SDK. Each method first checks its inputs, usually
 * that the activity is alive, the SDK is initialised and, for user features, that a user is valid.
 * It then hands off to a manager, often posted to the activity's UI thread. Failed checks are
 * logged by the private helpers at the bottom, and most methods then return silently; login,
 * recharge and the password and account logins instead report a failure code to their listener.
 * initSdk must come first: it stores the config and init listener and starts InitManager, whose
 * state isSdkInited reads.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.dll.DLLTrack;
import cn.m4399.operate.extension.ics.IcsExtension;
import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.main.authenticate.AuthenticateHelper;
import cn.m4399.operate.main.share.ShareManager;
import cn.m4399.operate.main.upgrade.GameUpgradeInfo;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.Map;

/**
 * 提供 m4399 运营管理的调用入口
 */

public class OperateGate {

    /**
     * 在代码中直接初始化 SDK。
     *
     * @param activity 调用的 activity
     * @param config SDK 配置，游戏 key 不能为空
     * @param listener 初始化监听，不能为 null
     */
    public static void initSdk(final Activity activity, final OperateConfig config,
            OperateCenter.OnInitGlobalListener listener) {
        // The || chain stops at the first failed check, so only that check is logged.
        // config.getGameKey() runs only after config is known to be non-null.
        if (!isActivityValid(activity) || !checkNotNull(config, "OpeConfig config")
                || !checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")
                || !checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            return;
        }
        // Kept where the SDK's requests read the config, and where init, logout and account
        // switch find the listener to tell the game.
        OperateCenter.getInstance().setConfig(config);
        OperateCenter.getInstance().setInitListener(listener);

        // InitManager.init is posted to the UI thread, so initSdk returns before init has run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitManager.init(activity, config);
            }
        });
    }

    /**
     * @param activity 调用 SDK Api 时的 activity
     * @param l 登录结果回调
     */
    public static void loginWithDialog(final Activity activity,
            final OperateCenter.OnLoginFinishedListener l) {
        // A null listener cannot be told anything, so it is checked first and the method returns
        // silently. The later checks report their failure to the listener.
        if (!checkNotNull(l, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }
        if (!isActivityValid(activity) || !isSdkInited()) {
            // Invalid activity or no init reports failure with code 21 and an empty User instead
            // of returning silently.
            l.onLoginFinished(false, 21, new User());
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same flow as login(), but through loginDialog with 20 instead of 10, without
                // the 3-second repeat guard and without storing the activity on the provider.
                AccountManager.loginDialog(activity, 20, new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        // A result with no data becomes an empty User rather than null.
                        User user = result.data() == null ? new User() : result.data().toUser();
                        l.onLoginFinished(result.success(), result.code(), user);
                    }
                });
            }
        });
    }

    /**
     * 检查是否用户已登录
     *
     * @return 用户有效返回 true，否则返回 false
     */
    public static boolean isUserLoggedIn() {
        // Before init this returns false without reading SdkProvider's user state; isSdkInited
        // logs in that case.
        return !isSdkInited() ? false : SdkProvider.instance().isUserValid();
    }

    public static void hideAccountWindow() {
        // No activity is passed in, so the one stored on SdkProvider is used and checked.
        final Activity activity = SdkProvider.instance().getActivity();
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountManager.showWindow(false);
            }
        });
    }

    /**
     * 打开盒子首页
     *
     * @param activity 调用的 activity
     */
    public static void showGameBox(Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        final Activity runActivity = activity;
        // A gameCount of zero or less shows a toast instead of the box. The toast is posted
        // through runOnUiThread so it appears on the UI thread whichever thread calls this.
        if (SdkProvider.instance().getConfig().gameBoxInfo.gameCount <= 0) {
            runActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(runActivity,
                            Res.getString(Res.string("m4399_ope_main_empty_no_inited")),
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // The builder's show is called on the caller's thread, not posted through runOnUiThread.
        new GameBoxBuilder()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .show(runActivity);
    }

    /**
     * 打开盒子的首页。
     *
     * @param activity 调用的 activity
     */
    public static void showGameBoxDefault(Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // Like showGameBox, but it selects the default tab and skips the gameCount check.
        new GameBoxBuilder()
                .defaultTab()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .show(activity);
    }

    /**
     * 打开当前游戏论坛。
     * <br/>
     * 如果游戏没有论坛，提示没有论坛
     *
     * @param activity 调用的 activity
     */
    public static void showGameBoxForum(Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        final Activity runActivity = activity;
        // 判断是否有可用的论坛
        boolean gameHaveForum = SdkProvider.instance().getConfig().gameBoxInfo.hasForum;
        // hasForum comes from the config loaded at init. When it is false, only a toast is shown
        // and nothing is opened.
        if (!gameHaveForum) {
            runActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(runActivity,
                            Res.getString(Res.string("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        new GameBoxBuilder()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .forum()
                .show(activity);
    }

    /**
     * 打开一个论坛链接
     *
     * @param activity 调用的 activity
     */
    public static void showGameBoxWithLink(Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        // forumLink from the init config is opened without the hasForum check that
        // showGameBoxForum makes.
        String forumUrl = SdkProvider.instance().getConfig().gameBoxInfo.forumLink;
        new GameBoxBuilder()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .link(forumUrl)
                .show(activity);
    }

    /**
     * GameBox 窗口
     *
     * @param activity 启动 activity
     */
    public static void openGameBox(Activity activity) {
        // Same builder chain as showGameBox, without its activity, init and gameCount checks.
        new GameBoxBuilder()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .show(activity);
    }

    /**
     * Wraps AlChecker.isActivityValid and logs an error when it fails, so each caller can simply
     * return.
     */
    private static boolean isActivityValid(Activity activity) {
        boolean isActivityValid = AlChecker.isActivityValid(activity);
        if (!isActivityValid) {
            Log.e(SdkProvider.TAG, "Activity cannot be null or isFinishing");
        }
        return isActivityValid;
    }

    /**
     * 在盒子中升级更新 SDK。
     *
     * @param activity 调用的 activity 引用
     * @param l 结果监听
     */
    public static void upgradeInGameBox(Activity activity, final OpeResultListener l) {
        if (!isActivityValid(activity) || !checkNotNull(l, "OperateCenter.upgradeInGameBox listener")
                || !isSdkInited()) {
            return;
        }

        // Handed straight to GameBoxUpgrader on the calling thread.
        GameBoxUpgrader.upgrade(activity, l);
    }

    public static void showGameBoxByTag(Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        new GameBoxBuilder()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .tag("")
                .show(activity);
    }

    /**
     * 3 秒内重复登录且用户有效时，直接返回当前用户。
     *
     * @param activity 调用 SDK Api 时的 activity
     * @param l 登录结果回调
     */
    public static void login(final Activity activity, final OperateCenter.OnLoginFinishedListener l) {
        if (!checkNotNull(l, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }
        // Same failure report as loginWithDialog: code 21 with an empty User.
        if (!isActivityValid(activity) || !isSdkInited()) {
            l.onLoginFinished(false, 21, new User());
            return;
        }

        // 操作过于频繁
        if (checkUserValid() && (System.currentTimeMillis() - getProvider().getLastLoginTime() < 3000)) {
            // Reached only when a user is valid and the last login was under 3000 ms ago. For
            // example, a last login at t=10000 and a call at t=12500 gives 2500 < 3000, so the
            // current user comes back with success and code 16 and no UI is shown.
            l.onLoginFinished(true, 16, getCurrentUser());
            return;
        }

        // The activity is stored on SdkProvider before the login UI runs. Methods without an
        // activity argument, such as requestAction and hideAccountWindow, read the provider's
        // activity.
        getProvider().setActivity(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountManager.login(activity, 10, new AlListener<UserModel>() {

                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        User user = result.data() == null ? new User() : result.data().toUser();
                        l.onLoginFinished(result.success(), result.code(), user);
                    }
                });
            }
        });
    }

    /**
     * 刷新券视图。
     */
    public static void refreshCouponView() {
        // Calls the provider's couponView directly, with none of the init, user or activity checks
        // the other methods make.
        getProvider().couponView.refreshCouponView();
    }

    /**
     * @param activity 当前 Activity，不能为 null 或者 Activity 已结束
     */
    public static void openCouponPanel(final Activity activity) {
        // The init check comes first, so user state is read only after init.
        if (!isSdkInited() || !checkUserValid() || !isActivityValid(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProvider().getCouponPanel().show(activity);
            }
        });
    }

    private static SdkProvider getProvider() {
        return SdkProvider.instance();
    }

    /**
     * Logs and returns false when SdkProvider reports no valid user. Features that need a
     * logged-in user are gated on this.
     */
    private static boolean checkUserValid() {
        boolean isUserValid = getProvider().isUserValid();
        if (!isUserValid) {
            Log.e(SdkProvider.TAG, SdkProvider.TAG + " User not Valid");
        }
        return isUserValid;
    }

    /**
     * 开启分享面板
     *
     * @param activity 调用的 activity 引用
     */
    public static void showShareDialog(final Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited() || !checkUserValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareManager.show(activity);
            }
        });
    }

    /**
     * @param gui 升级信息
     * @param p 进度、结果回调
     */
    public static void startUpgradeInGame(UpgradeInfo gui, final UpgradeProgress<Void> p) {
        // No activity is passed, so the provider's stored activity is checked. gui must be a
        // GameUpgradeInfo, because it is cast to that type before the call.
        if (!isActivityValid(getProvider().getActivity())
                || !checkNotNull(gui, "GameUpgradeInfo gui")
                || !checkNotNull(p, "UpgradeProgress<Void> progress")
                || !isSdkInited()) {
            return;
        }

        UpgradeManager.upgradeInGame((GameUpgradeInfo) gui, p);
    }

    /**
     * 打开绑定手机号页面。
     *
     * @param activity 当前activity
     * @param listener 事件监听
     */
    public static void bindPhone(final Activity activity, final OpeResultListener listener) {
        if (!isActivityValid(activity) || !isSdkInited() || !checkUserValid()
                || !checkNotNull(listener, "bindPhone OpeResultListener listener")) {
            return;
        }
        // The listener is both stored on the provider and passed to BindPhoneHelper.
        getProvider().setBindPhoneListener(listener);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BindPhoneHelper.bindPhone(activity, listener);
            }
        });

    }

    /**
     * 获取当前登录用户
     *
     * @return SDK 已初始化时返回当前用户，否则返回默认用户
     */
    public static User getCurrentUser() {
        // Before init this returns a fresh empty User rather than null.
        return !isSdkInited() ? new User() : AccountManager.getCurrentUser();
    }

    /**
     * 注销当前账号：清除用户并通知初始化监听 onUserAccountLogout(false)。
     */
    public static void logout() {
        // Does nothing before init.
        if (!isSdkInited()) {
            return;
        }
        AccountManager.logout();
    }

    /**
     * @param uid 用户标识
     * @param token 用户凭证
     * @param listener 结果回调
     */
    public static void loginByPassword(String uid, String token, OpeResultListener listener) {
        // If init is missing, a non-null listener gets code 5 with the localized not-initialised
        // message. If the SDK is inited but the listener is null, the call only logs and returns.
        if (!isSdkInited() || !checkNotNull(listener, "authenticate OpeResultListener listener")) {
            if (listener != null) {
                listener.onResult(5,
                        Res.getString(Res.string("m4399_login_error_not_init")));
            }
            return;
        }
        // uid and token are passed on without empty checks.
        AccountLoginHelper.getInstance().loginByPassword(uid, token, listener);
    }

    /**
     * @param activity 当前activity
     * @param rechargeInfo 支付信息
     * @param l 支付完成回调
     */
    public static void recharge(final Activity activity, final Map<String, String> rechargeInfo,
            final OperateCenter.OnRechargeFinishedListener l) {
        // A failed check is reported as code 49 with a fixed message when l is non-null, instead
        // of a silent return.
        if (!isActivityValid(activity) || !isSdkInited()) {
            if (l != null) {
                l.onRechargeFinished(false, 49, "Cloud pay failed: SDK had not init!");
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // rechargeInfo and l reach OperateRuntime unchecked, on the UI thread.
                OperateRuntime.getInstance().recharge(activity, rechargeInfo, l);
            }
        });
    }

    /**
     * @param listener 结果回调
     */
    public static void openGameMall(OpeResultListener listener) {
        if (!isSdkInited() || !checkNotNull(listener, "useGameMall OpeResultListener listener")) {
            return;
        }
        // Only stores the listener on CouponManager; nothing is shown by this call.
        CouponManager.getInstance().setResultListener(listener);
    }

    /**
     * 打开微博
     *
     * @param activity 调用的 Activity
     * @param uid 目标用户标识
     * @param listener 回调结果
     */
    public static void startWeibo(Activity activity, String uid, OpeResultListener listener) {
        // uid must be non-empty, not merely non-null, and a user must be logged in.
        if (!isSdkInited() || !checkUserValid() || !isActivityValid(activity)
                || !checkNotEmpty(uid, "startWeibo uid")
                || !checkNotNull(listener, "startWeibo OpeResultListener")) {
            return;
        }
        ActionRouter.jumpToWeibo(activity, uid, listener);
    }

    /**
     * 检查是否完成初始化
     *
     * @return {@link InitManager#isInited()}
     */
    public static boolean isSdkInited() {
        // Logs on every false result, so each gated call made before init leaves an error in the
        // log.
        boolean isInited = InitManager.isInited();
        if (!isInited) {
            Log.e(SdkProvider.TAG, SdkProvider.TAG + " not inited");
        }
        return isInited;
    }

    /**
     * 游戏退出
     *
     *@param activity 调用的 activity 引用
     *@param l 游戏退出监听
     */
    public static void quitGame(final Activity activity, final OperateCenter.OnQuitGameListener l) {
        if (!isActivityValid(activity) || !isSdkInited() ||
                !checkNotNull(l, "OperateCenter.OnQuitGameListener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Prefers an IOperate implementation loaded through DLLImplApk. If none is loaded,
                // or its shouldQuitGame throws, the built-in QuitGame.exit runs instead, so l is
                // still served.
                IOperate ope = DLLImplApk.singleton().getImplObject(IOperate.class);
                if (ope != null) {
                    // The track brackets the call so that DLL records either AlResult.OK or the
                    // thrown error together with the method name.
                    DLLTrack track = DLL.onInvokeStart("quitGame");
                    try {
                        ope.shouldQuitGame(activity, l);
                        DLL.onInvokeEnd(track, AlResult.OK);
                    } catch (Throwable th) {
                        QuitGame.exit(activity, l);
                        DLL.onInvokeEnd(track, "quitGame", th);
                    }
                } else {
                    // 使用默认的处理方式
                    QuitGame.exit(activity, l);
                }
            }
        });
    }

    /**
     * 打开用户中心
     *
     * @param activity 当前Activity
     */
    public static void showUserCenter(final Activity activity) {
        if (!isActivityValid(activity) || !isSdkInited() || !checkUserValid()) {
            return;
        }

        // The user center is read from the provider and shown only once on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProvider().userCenter.show(activity);
            }
        });
    }

    /**
     * 检查是否需要升级更新。
     *
     * @param activity 当前 Activity
     * @param progress 回调结果
     */
    public static void checkUpgrade(Activity activity, final UpgradeProgress<UpgradeInfo> progress) {
        if (!isActivityValid(activity)
                || !checkNotNull(progress, "UpgradeProgress<UpgradeInfo> progress")
                || !isSdkInited()) {
            return;
        }
        // 是否禁用 SDK 的自主升级
        if (getProvider().getConfig().upgradeConfig.customizedDisabled) {
            // When the SDK's own upgrade is disabled, onFinished gets code 199 and the localized
            // message, plus a GameUpgradeInfo carrying the same code and message.
            // UpgradeManager.check is never reached in that case.
            String msg = Res.getString(Res.string("m4399_ope_upd_check_error_customized_disabled"));
            progress.onFinished(199, msg,
                    new GameUpgradeInfo().setCode(199)
                            .setMessage(msg));
            return;
        }

        UpgradeManager.check(progress);
    }

    /**
     * 游戏内下载新版
     *
     * @param gui 最新版本信息
     * @param p 下载结果回调
     */
    public static void startGameUpgrade(UpgradeInfo gui, final UpgradeProgress<Void> p) {
        // Same checks and activity source as startUpgradeInGame, including the GameUpgradeInfo
        // cast, but it starts the game download via UpgradeManager.startGameUpgrade.
        if (!isActivityValid(getProvider().getActivity())
                || !checkNotNull(gui, "GameUpgradeInfo gui")
                || !checkNotNull(p, "AlProgress<Void> progress") || !isSdkInited()) {
            return;
        }

        UpgradeManager.startGameUpgrade((GameUpgradeInfo) gui, p);
    }

    /**
     * 在首页打开指定的 tab 模块对应 tab 页
     */
    public static void openGameBoxWithTab(Activity activity, int target, String name) {
        // Checks only activity and init; the tab target and name reach the builder as given.
        if (!isActivityValid(activity) || !isSdkInited()) {
            return;
        }

        new GameBoxBuilder()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .tab(target, name)
                .show(activity);
    }

    /**
     * 在首页打开指定的论坛分类；游戏没有论坛时提示没有论坛。
     */
    public static void openGameBoxWithExtra(Activity activity, int extra) {
        // This method has no activity or init check; the forum flag is read straight from the
        // provider's config. With no forum, the toast is posted to the UI thread and nothing
        // opens.
        boolean hasForum = SdkProvider.instance().getConfig().gameBoxInfo.hasForum;
        if (!hasForum) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            Res.getString(Res.string("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // tabName from the config goes to the builder together with extra and the literal
        // extra_main_api.
        String tabName = SdkProvider.instance().getConfig().gameBoxInfo.tabName;
        new GameBoxBuilder()
                .from(Res.string("m4399_ope_game_box_from_out"))
                .extra(extra, tabName, "extra_main_api")
                .show(activity);
    }

    /**
     * @param action 动作标识
     * @param l 结果返回处理
     */
    public static void requestAction(final String action, final OpeResultListener l) {
        // Uses the activity stored on the provider. action and l are handed to ActionRouter on the
        // UI thread without null checks.
        final Activity activity = getProvider().getActivity();
        if (!isSdkInited() || !isActivityValid(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionRouter.requestAction(action, l);
            }
        });
    }

    /**
     * 处理 Activity#onActivityResult 回调。
     *
     * @param action 动作标识。
     * @param intent 返回的结果，一般来自 Activity#onActivityResult 回调。
     *
     * @return 处理 Action 的状态
     */
    public static int handleIntentResult(String action, Intent intent) {
        // Runs on the caller's thread with no init or activity check; the status int is
        // ActionRouter's as returned.
        return ActionRouter.resume(action, intent);
    }

    /**
     * 获取当前用户的绑定手机状态；
     *
     * @param l 回调
     */
    public static void bindPhoneState(OpeResultListener l) {
        // Needs init, a valid user and a non-null l. The bind state is delivered later through l
        // by BindPhoneHelper.
        if (!isSdkInited() || !checkUserValid() || !checkNotNull(l, "bindPhoneState OpeResultListener listener")) {
            return;
        }
        BindPhoneHelper.bindPhoneState(l);
    }

    /**
     * 查看ICS界面
     * @param activity 当前activity
     * @param extras 相关业务参数
     */
    public static void showIcsView(final Activity activity, final Map<String, String> extras) {
        if (!isActivityValid(activity) || !isSdkInited() || !checkUserValid()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // extras is passed as given, possibly null.
                IcsExtension.show(activity, extras);
            }
        });
    }

    public static void authenticate(final Activity activity, final OpeResultListener listener) {
        if (!isActivityValid(activity) || !isSdkInited() || !checkUserValid() ||
                !checkNotNull(listener, "authenticate OpeResultListener listener")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new AuthenticateHelper is created on each call.
                new AuthenticateHelper().authenticate(activity, listener);
            }
        });
    }

    public static View createAuthenticateView(Activity activity,
            String gameBoxToken,
            OpeResultListener kickOutListener,
            OpeResultListener verifyListener) {
        // Returns null when any check fails, so callers must handle a null View.
        if (!isActivityValid(activity) || !isSdkInited()
                || !checkNotNull(gameBoxToken, "authenticate gameBoxToken")
                || !checkNotNull(kickOutListener, "authenticate OpeResultListener kickOutListener")
                || !checkNotNull(verifyListener, "authenticate OpeResultListener verifyListener")) {
            return null;
        }

        // The view is built by the provider's couponView on the calling thread, not posted to the
        // UI thread.
        return getProvider().couponView.getView(activity, gameBoxToken, kickOutListener,
                verifyListener);
    }

    public static void initOperate(final Activity activity, final OperateConfig config,
            OpeResultListener listener) {
        // Only config and activity are checked, and init is not required. Like initSdk it stores
        // the config but sets no init listener, and the listener reaches RechargeHelper unchecked.
        if (null == config || !isActivityValid(activity)) {
            Log.e(SdkProvider.TAG, "OperateConfig cannot be null");
            return;
        }

        OperateCenter.getInstance().setConfig(config);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RechargeHelper.init(activity, config, listener);
            }
        });
    }

    /**
     * Same guard and code-5 report as loginByPassword, then logs in with name and password.
     */
    public static void loginByAccount(String name, String password, OpeResultListener listener) {
        if (!isSdkInited() || !checkNotNull(listener, "authenticate OpeResultListener listener")) {
            if (listener != null) {
                listener.onResult(5,
                        Res.getString(Res.string("m4399_login_error_not_init")));
            }
            return;
        }
        AccountLoginHelper.getInstance().loginByAccount(name, password, listener);
    }

    /**
     * 打开微信
     *
     * @param activity 调用的 Activity
     * @param name 目标用户的微信号
     * @param listener 回调结果
     */
    public static void startWechat(Activity activity, String name, OpeResultListener listener) {
        if (!isSdkInited() || !checkUserValid() || !isActivityValid(activity)
                || !checkNotEmpty(name, "startWechat name")
                || !checkNotNull(listener, "startWechat OpeResultListener")) {
            return;
        }
        ActionRouter.jumpToWechat(activity, name, listener);
    }

    /**
     * Returns false for null and logs "<msg> cannot be null", where msg names the argument that
     * failed.
     */
    private static boolean checkNotNull(Object o, String msg) {
        boolean notNull = o != null;
        if (!notNull) {
            Log.e(SdkProvider.TAG, msg + " cannot be null");
        }

        return notNull;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so this check also covers null.
     */
    private static boolean checkNotEmpty(String v, String desc) {
        boolean notEmpty = !TextUtils.isEmpty(v);
        if (!notEmpty) {
            Log.e(SdkProvider.TAG, desc + " cannot be empty");
        }

        return notEmpty;
    }
}
