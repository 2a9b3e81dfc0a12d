/*
 * Lists what each carrier's one-key login must offer, so the login flow can check availability and
 * pre-login status, run the auth page and trade a token without knowing the carrier.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.ClientConfig;

/**
 * One carrier's one-key login: login sets it up and pre-logs in, authorize shows the carrier's
 * auth page and exchanges its token for a user.
 */
public interface LoginChannel {
    String getChannel();

    boolean isAvailable();

    void login(ClientConfig config, LoginListener listener);

    void preLogin(LoginListener listener);

    PreLoginStatus2 getStatus();

    void authorize(Activity activity, ClientConfig config, AuthOptions options, LoginCallback loginCallback,
                   AuthCallback callback);

    void exchangeToken(String userId);
}
