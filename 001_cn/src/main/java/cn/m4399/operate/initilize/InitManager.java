/*
 * Brings the SDK up in a fixed order before the game may use it. init first prepares the support
 * context, crash capture and the data directory that domain recovery uses, then posts the common
 * params to the config endpoint. Only a successful answer stores the config, runs lint and starts
 * the activity guard. The inited flag is set only inside the guard's success callback. If the
 * fetch or the guard fails, isInited stays false and the game's init listener is never called.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.CrashReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.dll.LoadStrategy;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.config.ProviderConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.SdkFileIO;

/**
 * The SDK's init: sets up the support context, crash capture and domain recovery, fetches the
 * game's config, runs the startup lint and the activity guard, then marks the SDK inited and
 * tells the game (OnInitGlobalListener.onInitFinished).
 */
public class InitManager {
    static final String CONFIG_URL = "https://api.sdk.example/openapiv2/sdk-config.html";
    /** Host groups: the first host of a group is used while it works, then the next. */
    private static final String[][] DOMAINS = {
            {"api.sdk.example", "api.example"},
            {"archive.sdk.example", "archive.sdk-api.example"}
    };

    /**
     * Volatile so the write made in the guard callback is visible to readers on any thread.
     */
    private static volatile boolean inited;

    public static boolean isInited() {
        return inited;
    }

    /**
     * Alias of isInited; both read the same flag.
     */
    public static boolean isInitialized() { return isInited(); }

    public static void init(final Activity activity, final OperateConfig config) {
        AlContext.Options options = new AlContext.Options();
        // Only a debug config changes the build type; otherwise the Options default stays.
        if (config.isDebugEnabled()) {
            options.buildType = "debug";
        }
        // Must come first: the data directory below is read from AlContext's options.
        AlContext.init(activity, options);
        CrashReporter.install();
        String dataDir = AlContext.options().mainDir();
        SdkFileIO.mkdirsIfNeed(dataDir);
        // Registers both host groups with the config URL and the data directory; on a domain
        // switch the listener only logs the old and new domain.
        NetworkContext.recovery().register(DOMAINS, new String[]{CONFIG_URL}, dataDir,
                new DomainRecovery.Listener() {
                    @Override
                    public void onChanged(String oldDomain, String newDomain) {
                        AlLog.i("domain changed: %s -> %s", oldDomain, newDomain);
                    }
                });

        // The provider is given the activity, both as its current one and as the main activity,
        // before the request is built from its common params.
        final SdkProvider provider = SdkProvider.instance();
        provider.setActivity(activity);
        provider.getOptions().setMainActivity(activity);

        Request.post().api(CONFIG_URL).body(provider.commonParams())
                .execute(SdkConfig.class, new AlListener<SdkConfig>() {
                    @Override
                    public void onFinished(AlResult<SdkConfig> result) {
                        // A failed fetch only logs and returns; inited stays false and the game's
                        // listener is not called.
                        if (!result.success()) {
                            AlLog.e("init: config not fetched, %s %s", result.code(), result.message());
                            return;
                        }
                        // The config is stored first; lint and the guard run only after it.
                        provider.setConfig(result.data());
                        lint(activity);
                        ActivityGuard.checkActivity(activity, new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> guard) {
                                if (!guard.success()) {
                                    AlLog.e("init: activity guard failed, %s", guard.message());
                                    return;
                                }
                                // Set before the DLL load, the upgrade check and the listener, so
                                // each of them already sees the SDK as inited.
                                inited = true;
                                DLL.load(activity, LoadStrategy.External, null);
                                // The automatic upgrade check runs only when the game enabled it
                                // in its OperateConfig.
                                if (config.isCheckEnable()) UpgradeManager.autoCheck();
                                OperateCenter.OnInitGlobalListener l = OperateCenter.getInstance().getInitListener();
                                if (l != null) {
                                    // Reports whether a valid user is already known, together with
                                    // that user converted for the game.
                                    l.onInitFinished(provider.isUserValid(), provider.getUser().toUser());
                                }
                            }
                        });
                    }
                });
    }

    private static void lint(Activity activity) {
        // showLintDialog follows the debuggable flag in the app's ApplicationInfo, so only
        // debuggable builds get the dialog flag set.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        ProviderConfig pc = SdkProvider.instance().providerConfig();
        pc.showLintDialog = debuggable;
        pc.lintTitle = Res.getString(Res.string("m4399_ope_init_issue_title"));
        new SdkLint(activity, debuggable, pc).lint(activity);
    }
}
