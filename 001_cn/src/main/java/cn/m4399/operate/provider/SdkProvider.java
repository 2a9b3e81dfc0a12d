/*
 * Keeps one process-wide instance through which the rest of the SDK reaches the game activity, the
 * fetched SdkConfig, the signed-in UserModel and UI parts made on first use. Many getters are
 * one-line aliases that forward to a single method, so behaviour belongs in that method. setUser
 * is the one path that changes the user: it swaps in an empty model for null, records the sign-in
 * time and notifies the registered Observers with the new model. commonParams and deviceId build
 * the fields every request carries, and the device id is cached for the life of the process.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.coupon.CouponPanel;
import cn.m4399.operate.coupon.CouponView;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenter;
import cn.m4399.operate.initilize.InitManager;
import cn.m4399.operate.main.comment.CommentController;
import cn.m4399.operate.provider.config.ProviderConfig;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * The SDK's state shared by every part: the game's activity, the config fetched at init, the
 * signed-in user (observers are told of each change with the new UserModel) and the SDK's parts
 * that live as long as the process.
 */
public class SdkProvider {
    public static final String TAG = "OperateSDK";
    public static final String SDK_VERSION = "3.12.0";
    /**
     * Created when the class loads, so instance() never returns null and needs no locking.
     */
    private static final SdkProvider INSTANCE = new SdkProvider();

    /**
     * These parts are public and mutable and are built with the provider, so every caller shares
     * the same instance.
     */
    public CommentController commentController = new CommentController();
    public AlListener<Void> commentResultListener;
    public CouponView couponView = new CouponView();
    public UserCenter userCenter = new UserCenter();

    /**
     * Observers registered here get each UserModel passed to setUser, on the thread that called
     * setUser.
     */
    private final UserObservable userObservable = new UserObservable();
    private final LayoutConfig layoutConfig = new LayoutConfig();
    private final WebLauncher webLauncher = new WebLauncher();
    private final SdkOptions options = new SdkOptions();
    private final ProviderConfig providerConfig = new ProviderConfig();
    /**
     * Volatile so that a value written on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile Activity activity;
    private volatile SdkConfig config = new SdkConfig();
    private volatile UserModel user = new UserModel();
    private volatile long lastLoginTime;
    private OpeResultListener bindPhoneListener;
    private CouponPanel couponPanel;
    private FabController fabController;
    private String deviceId;

    private SdkProvider() {
    }

    public static SdkProvider instance() {
        return INSTANCE;
    }

    /**
     * Alias of instance(). Like the other one-line aliases below, it only forwards, so change
     * behaviour in the target method.
     */
    public static SdkProvider getInstance() { return instance(); }

    // ---- activity

    public Activity getActivity() {
        return activity;
    }

    public Activity activity() { return getActivity(); }

    public Activity currentActivity() { return getActivity(); }

    public Activity topActivity() { return getActivity(); }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getHostContext() {
        return AlContext.appContext();
    }

    /** SDK popups may show while the game's activity is alive. */
    public boolean isPopupAllowed() {
        // True only when an activity was set and it is neither finishing nor destroyed.
        return AlChecker.isActivityValid(activity);
    }

    // ---- config

    /** The config fetched at init; empty defaults before. */
    public SdkConfig getConfig() {
        return config;
    }

    public SdkConfig config() { return getConfig(); }

    public SdkConfig getSettings() { return getConfig(); }

    /**
     * Replaces the whole config reference, so readers still holding the old object keep seeing the
     * old values.
     */
    public void setConfig(SdkConfig config) {
        this.config = config;
    }

    public LayoutConfig layoutConfig() {
        return layoutConfig;
    }

    public WebLauncher webLauncher() {
        return webLauncher;
    }

    public SdkOptions getOptions() {
        return options;
    }

    public ProviderConfig providerConfig() {
        return providerConfig;
    }

    /**
     * Reports the init manager's own flag, not whether setConfig was called.
     */
    public boolean isInitialized() {
        return InitManager.isInited();
    }

    // ---- user

    /** The signed-in user, or an empty UserModel; never null. */
    public UserModel getUser() {
        return user;
    }

    public UserModel user() { return getUser(); }

    public UserModel userModel() { return getUser(); }

    public UserModel getUserInfo() { return getUser(); }

    public UserModel userInfo() { return getUser(); }

    /** Replaces the user (null: logged out) and tells the user observers. */
    public void setUser(UserModel user) {
        // A null user is replaced by an empty model, so getUser never returns null.
        this.user = user != null ? user : new UserModel();
        // Only a valid user records the time, so a logout leaves the previous sign-in time in
        // place.
        if (this.user.isValid()) {
            lastLoginTime = System.currentTimeMillis();
        }
        // Observers are told on every call, even when the same model is set again.
        userObservable.changed(this.user);
    }

    public boolean isUserValid() {
        return user.isValid();
    }

    public boolean isLoggedIn() { return isUserValid(); }

    /** When the current user signed in, in ms; 0 before any sign-in. */
    public long getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * Observable keeps a set, so adding the same observer twice still notifies it only once.
     */
    public void registerObserver(Observer observer) {
        userObservable.addObserver(observer);
    }

    public void registerUserObserver(Observer observer) { registerObserver(observer); }

    public void addUserObserver(Observer observer) { registerObserver(observer); }

    public void unregisterObserver(Observer observer) {
        userObservable.deleteObserver(observer);
    }

    public void unregisterUserObserver(Observer observer) { unregisterObserver(observer); }

    // ---- request params and ids

    /** The params every SDK request carries; a new map on each call. */
    public ChainedMap<String, String> commonParams() {
        // With no OperateConfig yet, game_key is sent as an empty string; the key is not left out.
        OperateConfig oc = OperateCenter.getInstance().getConfig();
        ChainedMap<String, String> params = new ChainedMap<>();
        return params.chain("game_key", oc != null ? oc.getGameKey() : "")
                .chain("client_id", config.client.id)
                .chain("device", deviceId())
                .chain("sdk_version", SDK_VERSION)
                .chain("os", Device.Platform + " " + Device.SystemVersion)
                .chain("package", App.packageName())
                .chain("app_version", App.versionName());
    }

    public ChainedMap<String, String> getCommonParams() { return commonParams(); }

    /** This install's device id: ANDROID_ID, else a random id kept in the SDK's preferences. */
    public synchronized String deviceId() {
        // Worked out once per process and cached. It is synchronized so that two threads can't
        // each create and store a different random id.
        if (deviceId == null) {
            Context context = AlContext.appContext();
            // With no app context, ANDROID_ID can't be read, so the stored id or a new random id
            // is used instead.
            String id = context != null
                    ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
            if (TextUtils.isEmpty(id)) {
                id = SdkPreference.get("device_id", "");
                if (TextUtils.isEmpty(id)) {
                    // Removing the four dashes from the 36-character UUID gives a 32-character id,
                    // which is saved so later processes reuse it.
                    id = UUID.randomUUID().toString().replace("-", "");
                    SdkPreference.set("device_id", id);
                }
            }
            deviceId = id;
        }
        return deviceId;
    }

    public String uniqueId() { return deviceId(); }

    // ---- parts

    public void setBindPhoneListener(OpeResultListener listener) {
        this.bindPhoneListener = listener;
    }

    public OpeResultListener resultListener() {
        return bindPhoneListener;
    }

    /**
     * Made on first use and reused after that; synchronized so that concurrent callers share one
     * panel.
     */
    public synchronized CouponPanel getCouponPanel() {
        if (couponPanel == null) {
            couponPanel = new CouponPanel();
        }
        return couponPanel;
    }

    /**
     * Follows the same lazy rule as the coupon panel: one FabController per process.
     */
    public synchronized FabController getFab() {
        if (fabController == null) {
            fabController = new FabController();
        }
        return fabController;
    }

    public FabController getFabController() { return getFab(); }

    public FabController getAssistant() { return getFab(); }

    private static class UserObservable extends Observable {
        void changed(UserModel user) {
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag afterwards, so every call needs setChanged first.
            setChanged();
            notifyObservers(user);
        }
    }
}
