/*
 * Static entry points for the account flow. login picks the credentials (the current session's uid
 * and token, or the stored device account) and may try one-key login first; loginDialog signs in
 * the device's next guest account. Both end in signIn, which posts the form together with the
 * provider's common params. signedIn wraps the caller's listener: on success it stores the user in
 * SdkProvider before that listener runs, then starts the floating ball, the coupon dialogs and the
 * comment prompt. Switch progress lives in SdkPreference.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.OneKeyManager;
import cn.m4399.operate.coupon.CouponDialogChain;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * Signs the player in and out. Sign-in posts to the account server; the user it answers becomes
 * the provider's user. The device's accounts are "guest_<device>" and, after each switch,
 * "guest_<device>_<n>"; the last one used is kept.
 */
public class AccountManager {
    public static final String SIGN_IN_URL = "https://api.sdk.example/openapiv2/sign-in.html";
    /**
     * Preference key for the guest account last switched to; when it is unset, login falls back to
     * guestAccount(0).
     */
    private static final String KEY_ACCOUNT = "account_last";
    /**
     * Preference key for the number of successful switches; the next switch uses this count plus
     * one.
     */
    private static final String KEY_SWITCHES = "account_switches";

    /**
     * Signs in: again with the current session when there is one, else with the device's last
     * account.
     *
     * @param source where the login came from (10: the game's login call)
     */
    public static void login(Activity activity, int source, AlListener<UserModel> listener) {
        UserModel current = SdkProvider.instance().getUser();
        ChainedMap<String, String> form = new ChainedMap<>();
        form.chain("source", String.valueOf(source));
        // A valid session signs in again with uid and token and skips one-key login entirely.
        if (current.isValid()) {
            form.chain("uid", current.uid).chain("token", current.accessToken);
        } else {
            // The account form is built before one-key login starts, so the same form is ready for
            // the fallback.
            form.chain("account", SdkPreference.get(KEY_ACCOUNT, guestAccount(0)));
            ClientConfig oneKey = SdkProvider.instance().getConfig().oneKey;
            if (oneKey != null && oneKey.isEnabled()) {
                // one-key login; a failure falls back to the device's account
                OneKeyManager.instance().signIn(activity, oneKey, new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> r) {
                        // A successful one-key result goes straight through signedIn, so the user
                        // is stored and the post-login steps run as in a normal sign-in; a failure
                        // posts the prepared account form instead.
                        if (r.success()) signedIn(listener).onFinished(r); else signIn(form, listener);
                    }
                });
                // Returning here keeps the form from being posted while one-key login is still
                // pending.
                return;
            }
        }
        signIn(form, listener);
    }

    /**
     * Signs in another account of the device, the next one after the last switch, and tells the
     * game through OnInitGlobalListener.onSwitchUserAccountFinished.
     *
     * @param source where the login came from (20: the game's switch account call)
     */
    public static void loginDialog(Activity activity, int source, final AlListener<UserModel> listener) {
        // Example: with 2 switches stored, n is 3 and the account is the guest name plus "_3"; the
        // count and the account are saved only after that sign-in succeeds, so a failed switch
        // tries the same n again.
        final int n = SdkPreference.get(KEY_SWITCHES, 0) + 1;
        final String account = guestAccount(n);
        ChainedMap<String, String> form = new ChainedMap<>();
        form.chain("source", String.valueOf(source)).chain("account", account);
        signIn(form, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    SdkPreference.set(KEY_SWITCHES, n);
                    SdkPreference.set(KEY_ACCOUNT, account);
                }
                // The caller hears the result before the game's global listener, and a failed
                // switch notifies only the caller.
                listener.onFinished(result);
                OperateCenter.OnInitGlobalListener l = OperateCenter.getInstance().getInitListener();
                if (result.success() && l != null) {
                    // result.data() is read only on success, when signedIn has already made it the
                    // provider's user.
                    l.onSwitchUserAccountFinished(false, result.data().toUser());
                }
            }
        });
    }

    /**
     * Posts the form (with the common params) to the sign-in endpoint. On success the user
     * becomes the provider's user.
     */
    public static void signIn(Map<String, String> form, final AlListener<UserModel> listener) {
        // The response is parsed into a UserModel and passed through signedIn, so every sign-in
        // path updates the provider on success.
        Request.post().api(SIGN_IN_URL).body(SdkProvider.instance().commonParams()).body(form)
                .execute(UserModel.class, signedIn(listener));
    }

    private static AlListener<UserModel> signedIn(final AlListener<UserModel> listener) {
        return new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        SdkProvider provider = SdkProvider.instance();
                        // The user is stored before the listener runs, so the listener already
                        // sees it through SdkProvider.
                        if (result.success()) {
                            provider.setUser(result.data());
                        } else {
                            AlLog.e("sign in failed: %s %s", result.code(), result.message());
                        }
                        listener.onFinished(result);
                        // The post-login steps run only after the listener has returned, and never
                        // after a failure.
                        if (result.success()) {
                            // after login: the floating ball, the coupon popups and the comment prompt
                            provider.getFab().start(provider.getActivity());
                            CouponDialogChain.start();
                            provider.commentController.checkAndPrompt();
                        }
                    }
                };
    }

    /** Shows or hides the account's floating window. */
    public static void showWindow(boolean show) {
        // Switches the floating ball through setEnabled without checking whether anyone is signed
        // in.
        SdkProvider.instance().getFab().setEnabled(show);
    }

    public static User getCurrentUser() {
        // Converts whatever user the provider holds at call time through toUser.
        return SdkProvider.instance().getUser().toUser();
    }

    /**
     * Clears the signed-in user and tells the game (onUserAccountLogout(false)). Nothing happens
     * when no user is signed in.
     */
    public static void logout() {
        SdkProvider provider = SdkProvider.instance();
        if (!provider.isUserValid()) {
            return;
        }
        // The user is cleared before the game is told, so the game's listener already sees no
        // valid user.
        provider.setUser(null);
        OperateCenter.OnInitGlobalListener l = OperateCenter.getInstance().getInitListener();
        if (l != null) {
            l.onUserAccountLogout(false);
        }
    }

    private static String guestAccount(int n) {
        String device = SdkProvider.instance().deviceId();
        // Uses at most the first 8 characters of the device id: device "abcdef0123" gives
        // "guest_abcdef01", and n = 2 gives "guest_abcdef01_2"; a shorter id is used whole.
        String account = "guest_" + device.substring(0, Math.min(8, device.length()));
        return n == 0 ? account : account + "_" + n;
    }
}
