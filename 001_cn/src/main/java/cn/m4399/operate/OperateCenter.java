/*
 * Fronts the SDK through one eager singleton that keeps the config and the init listener and
 * passes each call on to OperateGate. setConfig must come before init, because init hands the
 * stored config to OperateGate.initSdk. Results reach the game through the listener interfaces
 * declared at the end.
 */
package cn.m4399.operate;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's entry to the SDK. Each call hands on to the {@link OperateGate} method that does the
 * job. The init listener is kept here so init, logout and account switch can reach the game.
 */
public class OperateCenter {
    private static final OperateCenter INSTANCE = new OperateCenter();

    private OperateConfig config;
    private OnInitGlobalListener initListener;

    private OperateCenter() {
    }

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    /** The config given to {@link #setConfig}, or null before. */
    public OperateConfig getConfig() {
        return config;
    }

    /** The listener given to {@link #init} or {@link OperateGate#initSdk}, or null before. */
    public OnInitGlobalListener getInitListener() {
        return initListener;
    }

    /**
     * Package-private, so only code in this package can replace the listener.
     */
    void setInitListener(OnInitGlobalListener listener) {
        this.initListener = listener;
    }

    public void init(Activity activity, OnInitGlobalListener listener) {
        // The listener is stored before initSdk runs, so a callback that calls getInitListener
        // during init finds it.
        this.initListener = listener;
        OperateGate.initSdk(activity, config, listener);
    }

    public void login(Activity activity, OnLoginFinishedListener listener) {
        OperateGate.login(activity, listener);
    }

    /** Always shows the login dialog, so another account can sign in. */
    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
        OperateGate.loginWithDialog(activity, listener);
    }

    public void logout() {
        OperateGate.logout();
    }

    /**
     * isLogin and getCurrentAccount read the state that OperateGate holds; this class keeps no
     * user.
     */
    public boolean isLogin() {
        return OperateGate.isUserLoggedIn();
    }

    public User getCurrentAccount() {
        return OperateGate.getCurrentUser();
    }

    /**
     * @param amount    the amount in yuan
     * @param mark      the game's order mark
     * @param commodity the commodity name
     */
    public void recharge(Activity activity, int amount, String mark, String commodity,
            OnRechargeFinishedListener listener) {
        // The arguments are packed as strings under Order's keys. An amount of 6 becomes "6",
        // which Order parses back to 6, and a null mark or commodity is stored as null.
        Map<String, String> order = new HashMap<>();
        order.put(Order.KEY_MONEY, String.valueOf(amount));
        order.put(Order.KEY_MARK, mark);
        order.put(Order.KEY_COMMODITY, commodity);
        OperateGate.recharge(activity, order, listener);
    }

    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        OperateGate.quitGame(activity, listener);
    }

    public void bindPhone(Activity activity, OpeResultListener listener) {
        OperateGate.bindPhone(activity, listener);
    }

    public void checkBindPhoneState(OpeResultListener listener) {
        OperateGate.bindPhoneState(listener);
    }

    /**
     * doCheck reports an UpgradeInfo through its progress. doDownload and doInstall each take one
     * and pass it to startGameUpgrade and startUpgradeInGame.
     */
    public void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> progress) {
        OperateGate.checkUpgrade(activity, progress);
    }

    public void doDownload(UpgradeInfo info, UpgradeProgress<Void> progress) {
        OperateGate.startGameUpgrade(info, progress);
    }

    public void doInstall(UpgradeInfo info, UpgradeProgress<Void> progress) {
        OperateGate.startUpgradeInGame(info, progress);
    }

    public void reportViolation(Activity activity, Map<String, String> violation) {
        OperateGate.showIcsView(activity, violation);
    }

    /**
     * Gets the init result, then any later logout or account switch, each with a fromUserCenter
     * flag.
     */
    public interface OnInitGlobalListener {
        void onInitFinished(boolean isLogined, User userInfo);

        void onUserAccountLogout(boolean fromUserCenter);

        void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo);
    }

    public interface OnLoginFinishedListener {
        /**
         * Gets one login result: a success flag, a code and the signed-in user.
         */
        void onLoginFinished(boolean success, int resultCode, User userInfo);
    }

    public interface OnRechargeFinishedListener {
        /**
         * Gets the one recharge result that OperateRuntime.postResult sends.
         */
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean isNotSuspend);
    }
}
