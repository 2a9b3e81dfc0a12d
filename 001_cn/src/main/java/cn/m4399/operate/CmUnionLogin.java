/*
 * Wraps the GenAuthnHelper one-key login SDK as a LoginChannel. login() checks that the config has
 * an id, a key and an API value, then starts the session and the CmSdkClient; preLogin() and
 * authorize() both wait on session.ensureReady. On success, authorize() stores the API URL and
 * calls startAuth, which opens the SDK auth page, styles it through lifecycle callbacks and waits
 * for a token. A token result is kept in authResult, and buildParams signs it into the request
 * that cmClient.requestLogin sends; exchangeToken later reuses that same token. Calls must come in
 * order: login sets authnHelper, and a successful authorize sets apiUrl and authResult.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.CmSdkClient;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyManager;
import cn.m4399.operate.account.onekey.main.TokenSigner;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * China Mobile SDK wrapper
 */
public class CmUnionLogin implements LoginChannel {

    /**
     * Passed to loginAuth as its request code.
     */
    private static final int REQUEST_CODE = 110;
    /**
     * The only page-in result code treated as success; any other code fails the login.
     */
    public static final String PAGE_IN_OK_CODE = "200087";

    /**
     * Returned by getChannel; not used anywhere else here.
     */
    private final String channel;
    /**
     * Goes into the CmSdkClient, session.start and the signed request parameters, so one instance
     * serves one service.
     */
    private final String service;

    private final CmSdkClient cmClient;

    /**
     * Set only inside authorize once ensureReady succeeds; exchangeToken relies on an earlier
     * authorize having set it.
     */
    private String apiUrl;
    /**
     * Last successful token result from loginAuth; buildParams reads its token, so it must be set
     * before buildParams runs.
     */
    private PreLoginStatus authResult;
    /**
     * Assigned in login and used by startAuth and the theme callbacks, so login must run before
     * authorize.
     */
    private GenAuthnHelper authnHelper;
    private final LoginSession session;

    public CmUnionLogin(String plugin, String service) {
        this.channel = plugin;
        this.service = service;

        this.session = new LoginSession();
        this.cmClient = new CmSdkClient("cmcc", "5.9.7", service);
    }

    /**
     * Gets the SDK instance for the application context, so it does not hold on to any Activity.
     */
    public static GenAuthnHelper authnHelper() {
        return GenAuthnHelper.getInstance(AlContext.appContext());
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void login(final ClientConfig config, final LoginListener listener) {
        // All three values are required; if any is empty, the listener gets code 180 with the
        // missing-config message, and the session and client are not started.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            listener.onResult(
                    180L,
                    Res.getString(Res.string("m4399_login_error_config_miss")));
            return;
        }

        // Print CM version
        AlLog.v("****** 0 CmUnion version: %s", "quick_login_android_5.9.7");

        // The helper is fetched first so it exists before the session starts.
        authnHelper = authnHelper();
        session.start(service, config, listener);
        cmClient.init(config.cmId());
    }

    @Override
    public void preLogin(final LoginListener listener) {
        // Only the readiness code and message are passed on; the CmPreLoginInfo payload is
        // dropped.
        session.ensureReady(new AlListener<CmPreLoginInfo>() {
            @Override
            public void onFinished(AlResult<CmPreLoginInfo> result) {
                listener.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginStatus2 getStatus() {
        return session.status();
    }

    @Override
    public void authorize(final Activity activity,
                          final ClientConfig config,
                          final AuthOptions options,
                          final LoginCallback loginCallback,
                          final AuthCallback callback) {
        session.ensureReady(new AlListener<CmPreLoginInfo>() {
            @Override
            public void onFinished(AlResult<CmPreLoginInfo> result) {
                // A failed readiness check reports its code and message through the given
                // loginCallback without opening any SDK page.
                if (result.success()) {
                    // Init apiUrl
                    apiUrl = config.cmApi();

                    startAuth(activity, config.cmId(), config.cmKey(), options, callback);
                } else {
                    OneKeyManager.fail(loginCallback, result.code(), result.message());
                }
            }
        });
    }

    /**
     * The callback comes from OneKeyManager, not from authorize's argument, so success and SDK
     * failures go to the manager's current callback.
     */
    private void startAuth(Activity activity,
                           final String appId,
                           String appKey,
                           final AuthOptions options,
                           final AuthCallback callback) {
        final LoginCallback loginCallback = OneKeyManager.instance().loginCallback();
        // Registered before loginAuth so the page-open result is seen; only code 200087 counts as
        // a successful open, and any other code is parsed as an int and fails the login with the
        // JSON as its message.
        authnHelper.setPageInListener(new GenLoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String resultCode, JSONObject jsonObject) {
                // resultCode: 200087
                AlLog.d("====== 3.3 CmUnion activity start result: %s(%s)", resultCode, PAGE_IN_OK_CODE);
                if (!resultCode.equals(PAGE_IN_OK_CODE)) {
                    OneKeyManager.fail(loginCallback, Integer.parseInt(resultCode), String.valueOf(jsonObject));
                }
            }
        });

        AlLog.d("====== 3.2 CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("m4399_login_3rd_cm"));
        // Registered before loginAuth so the auth activity's creation is caught and themed.
        registerThemeCallbacks(activity, options);
        authnHelper.loginAuth(
                appId, appKey, new GenTokenListener() {
                    @Override
                    public void onGetTokenComplete(int code, JSONObject resultJson) {
                        // The outcome is judged from the parsed JSON; the int code is only logged.
                        final PreLoginStatus result = PreLoginStatus.fromJson(resultJson);
                        AlLog.d("====== 3.3 CmUnion callback: %s", result.isSuccess());
                        AlLog.v("****** 3.3 CmUnion callback: %s, %s", code, resultJson);

                        if (result.isSuccess()) {
                            // Stored before requestLogin because buildParams reads
                            // authResult.token; the request passes an empty user id and a copy of
                            // options.params(), so the caller's map is not changed by the added
                            // keys.
                            authResult = result;
                            authnHelper.quitAuthActivity();

                            // Success, request login with the token
                            cmClient.requestLogin(
                                    apiUrl,
                                    buildParams("", new HashMap<>(options.params())),
                                    loginCallback,
                                    callback);
                        } else {
                            final int resultCode = result.resultCode;

                            // Codes 80200 and 80201 are grouped as sessionInvalid: the page is
                            // closed and no failure event is sent, but the login still fails
                            // below.
                            final boolean sessionInvalid = resultCode == 80200
                                    || resultCode == 80201;
                            // Close sdk page manually if error
                            if (sessionInvalid || result.isPreLoginValid()) {
                                // The SDK page is also closed when the parsed result still holds a
                                // valid pre-login; otherwise it is left to the SDK.
                                authnHelper.quitAuthActivity();
                            }

                            // Every other failure code is reported as a "3rd_login" event with the
                            // app id before the login fails.
                            if (!sessionInvalid) {
                                reportFailure(resultCode, result, appId);
                            }
                            OneKeyManager.fail(
                                    loginCallback,
                                    result.resultCode,
                                    result.resultDesc);
                        }

                        // Runs after both the success and the failure branch, so the session ends
                        // once per token callback.
                        session.finish();
                    }
                }, REQUEST_CODE
        );
    }

    /**
     * Listens to every activity in the application but styles only the one whose class name is the
     * SDK's GenLoginAuthActivity.
     */
    private void registerThemeCallbacks(final Activity activity, final AuthOptions options) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {

            private boolean isLoginAuthActivity(Activity activity) {
                return activity.getClass().getName().equals(
                        "com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            // Each call builds a fresh theme config from the options and replaces the one on
            // authnHelper.
            private void applyTheme(Activity activity) {
                if (isLoginAuthActivity(activity)) {
                    final ThemeConfigurator configurator = new ThemeConfigurator();
                    configurator.setOptions(options);
                    GenAuthThemeConfig.Builder builder = configurator
                            .createBuilder(activity, options);
                    authnHelper.setAuthThemeConfig(builder.build());

                }
            }

            // The theme is applied at pre-create, create and resume; each call overwrites the
            // previous config, so repeats are harmless.
            @Override
            public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                AlLog.v("---- onActivityPreCreated  ----");
                applyTheme(activity);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                AlLog.v("++++ onActivityCreated  ++++");
                applyTheme(activity);
            }

            // Unregisters on the first destroyed activity of any class, not only the auth page.
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activity.getApplication()
                        .unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // On resume of the auth page, the theme is reapplied and the page helper is told
                // about the resumed activity.
                if (isLoginAuthActivity(activity)) {
                    applyTheme(activity);
                    OneKeyManager.instance().pageHelper().onResume(activity);
                }
            }
        });
    }

    /**
     * The event params use version "5.9.7", the one the client was built with.
     */
    private void reportFailure(int code, PreLoginStatus result, String appId) {
        // Wraps the parsed result in a failed AlResult with a fixed message and sends it as a
        // "3rd_login" event tagged with SDK name, version, MNC and app id.
        new JsonBuilder()
                .result(new AlResult<>(
                        code,
                        false,
                        "cm union login failure",
                        result))
                .event("3rd_login")
                .params("cmcc", "5.9.7", MNC.value(), appId)
                .send();
    }


    @Override
    public void exchangeToken(String userId) {
        // Re-sends the login with the stored token, this time with userId as username, no extra
        // params and no AuthCallback.
        cmClient.requestLogin(
                apiUrl,
                buildParams(userId, new HashMap<String, String>()),
                OneKeyManager.instance().loginCallback());
    }

    /**
     * Adds to and returns the given map. The signature covers token, clientId, packageName,
     * service and userId in that order; from startAuth the userId is "", so username is empty and
     * the signature is computed over an empty user id.
     */
    private Map<String, String> buildParams(String userId, Map<String, String> params) {
        // authResult must already hold a successful token result.
        params.put("accessToken", authResult.token);

        String clientId = OneKeyManager.instance().clientId();
        params.put("clientId", clientId);
        String packageName = App.packageName();
        params.put("packageName", packageName);
        params.put("service", service);
        params.put("username", userId);
        // Sign the request parameters
        params.put("sign", TokenSigner.sign(
                authResult.token,
                clientId,
                packageName,
                service,
                userId));

        return params;
    }
}
