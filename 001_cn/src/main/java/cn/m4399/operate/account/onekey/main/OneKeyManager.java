/*
 * Singleton that runs one-key login and keeps its state. login wraps the caller's callback,
 * records the game key as clientId and creates the carrier LoginChannel; the pre-login result then
 * decides whether the auth page opens or the wrapped callback gets a failure. The wrapped callback
 * clears the page reference before forwarding the result, and the getters expose the stored
 * callback, clientId, channel and page helper. signIn turns the JSON result into a UserModel for
 * the account flow. Each login call replaces the stored callback and channel.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AuthOptions;
import cn.m4399.operate.CmUnionLogin;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginChannel;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PrivacyText;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * One-key login as a login channel: China Mobile's pre-login, its auth page, then the token
 * exchanged at config.cmApi() for a user, which the login callback gets.
 */
public class OneKeyManager {
    private static final OneKeyManager INSTANCE = new OneKeyManager();

    private final PageHelper pageHelper = new PageHelper();
    private LoginCallback loginCallback;
    private String clientId;
    private LoginChannel channel;

    public static OneKeyManager instance() {
        return INSTANCE;
    }

    /**
     * Static, so it works without the instance; with a null callback it only logs, and the failure
     * carries the given code and message with no data.
     */
    public static void fail(LoginCallback callback, int code, String msg) {
        AlLog.d("====== 9.0 one-key login failed: %s, %s", code, msg);
        if (callback != null) {
            callback.onLoginFinished(new AlResult<JSONObject>(code, false, msg));
        }
    }

    public void login(Activity activity, ClientConfig config, LoginCallback callback) {
        // One link color, shared by the operator segment and the agreement link.
        int color = 0xff0090ff;
        // Passes null as the first AuthOptions argument and builds the privacy line from the
        // format string, an operator segment and the agreement link with its URL.
        login(activity, config, new AuthOptions(null, new PrivacyText(Res.string("m4399_login_onekey_privacy_format"),
                new PrivacyText.OperatorSegment(color),
                new PrivacyText.LinkSegment(Res.getString(Res.string("m4399_login_onekey_agreement")),
                        Res.getString(Res.string("m4399_login_onekey_agreement_url")), color))), callback);
    }

    /**
     * One-key login for the account manager: the listener gets the user the sign-in server answered
     * (code 200) or the carrier's failure.
     */
    public void signIn(Activity activity, ClientConfig config, final AlListener<UserModel> listener) {
        login(activity, config, new LoginCallback() {
            @Override
            public void onLoginFinished(AlResult<JSONObject> r) {
                UserModel user = new UserModel();
                // Only code 200 with data is parsed; otherwise the model stays empty.
                if (r.code() == 200 && r.data() != null) {
                    user.parse(r.data());
                }
                // Success follows user.isValid() rather than the code, so a 200 that parses into
                // an invalid user is reported as a failure while keeping code 200.
                listener.onFinished(new AlResult<>(r.code(), user.isValid(), r.message(), user));
            }
        });
    }

    /**
     * Pre-logs in through the carrier, then shows its auth page; the callback gets the signed-in
     * user's JSON or the carrier's failure code.
     */
    public void login(final Activity activity, final ClientConfig config, final AuthOptions options,
                      final LoginCallback callback) {
        loginCallback = new LoginCallback() {
            @Override
            public void onLoginFinished(AlResult<JSONObject> result) {
                // Dropping the page before forwarding means a finished login no longer refers to
                // the auth activity.
                pageHelper.page = null;
                callback.onLoginFinished(result);
            }
        };
        // Read before the channel starts, so clientId() is already set when the carrier calls
        // back.
        clientId = OperateCenter.getInstance().getConfig().getGameKey();
        // The new channel is stored in the field and also kept in a final local, which the
        // listener below uses.
        final LoginChannel cm = channel = new CmUnionLogin("cmcc", config.service());
        cm.login(config, new LoginListener() {
            @Override
            public void onResult(long code, String msg) {
                // Pre-login code 0 opens the auth page with the wrapped callback; any other code
                // is cast to int and reported through fail, without showing a page.
                if (code == 0) {
                    cm.authorize(activity, config, options, loginCallback, null);
                } else {
                    fail(loginCallback, (int) code, msg);
                }
            }
        });
    }

    public LoginCallback loginCallback() {
        return loginCallback;
    }

    public String clientId() {
        return clientId;
    }

    public LoginChannel channel() {
        return channel;
    }

    public PageHelper pageHelper() {
        return pageHelper;
    }

    /**
     * Keeps the carrier's auth page while it is shown.
     */
    public static class PageHelper {
        /**
         * The reference is weak, so keeping the page here never keeps a destroyed activity alive;
         * onResume replaces it with the activity most recently resumed.
         */
        private WeakReference<Activity> page;

        public void onResume(Activity activity) {
            page = new WeakReference<>(activity);
        }
    }
}
