/*
 * Wraps the CtAuth pre-login call and caches the parsed state. requestPreLogin is the one path to
 * the SDK: it starts an event, replaces preLoginState with the parsed reply, reports success or
 * failure, then calls the given callback. preLogin stores the app id and key before requesting,
 * ensurePreLogin reuses a valid cached state or requests again, and reset clears the state and
 * requests anew. Events carry appId, so it is null in events sent before preLogin has run.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

/**
 * Ct SDK wrapper
 */
class CtPreLogin {

    private String appId;
    private String appKey;
    // Cached result of the last preLogin()
    private PreLoginState preLoginState = new PreLoginState();
    /**
     * One setting object is shared by every pre-login request.
     */
    private final CtSetting ctSetting = new CtSetting(5000, 5000, 10000);

    /**
     * is preLogin succeed
     */
    private boolean isPreLoginValid() {
        return preLoginState.isPreLoginValid();
    }

    /**
     * The state is cleared first, so isPreLoginValid and getStatus report an empty state until the
     * new reply arrives.
     */
    void reset() {
        preLoginState = new PreLoginState();
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String jsStringFromCT) {
                AlLog.d("====== 3.4: reset Ct SDK pre-login status: %s", preLoginState.isPreLoginValid());
                AlLog.v("====== 3.4: reset Ct SDK pre-login status: %s", preLoginState);
            }
        });
    }

    /**
     * The listener gets the parsed result code and message, whether the pre-login succeeded or
     * not.
     */
    void preLogin(final String appId, final String appKey, final LoginListener listener) {
        this.appId = appId;
        this.appKey = appKey;

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String jsStringFromCT) {
                AlLog.d("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginValid());
                AlLog.v("****** 1.2 Pre-Login Ct SDK: %s", jsStringFromCT);

                listener.onResult(preLoginState.resultCode, preLoginState.message());
            }
        });
    }

    /**
     * A cached valid state answers at once with AlResult.OK and no SDK call; otherwise the fresh
     * code, validity and message are passed on.
     */
    void ensurePreLogin(final AlListener<PreLoginState> listener) {
        if (isPreLoginValid()) {
            AlLog.d("====== 2.1.0 Ct SDK use current preLogin state");
            listener.onFinished(new AlResult<PreLoginState>(AlResult.OK));
        } else {
            requestPreLogin(new ResultListener() {
                @Override
                public void onResult(String jsStringFromCT) {
                    AlLog.d("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginValid());
                    AlLog.v("****** 2.1.1 Ct SDK preLogin: %s", jsStringFromCT);

                    listener.onFinished(new AlResult<PreLoginState>(
                            preLoginState.resultCode,
                            isPreLoginValid(),
                            preLoginState.message()));
                }
            });
        }
    }

    void requestPreLogin(final ResultListener callback) {
        // Report EVENT
        final String mnc = MNC.value();
        // The event is started before the SDK call so that report() on success covers the request;
        // a failure instead sends a separate event carrying the raw SDK reply as p3rdErr.
        final OneKeyEvent event = new OneKeyEvent()
                .withAction(OneKeyEvent.PRE_LOGIN)
                .params("tianyi", "4.5.9", mnc, appId)
                .start();

        // Invoke ChinaTele API
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String jsString) {
                // Replaced before the callback runs, so every caller's callback sees the new state.
                preLoginState = PreLoginState.parse(jsString);

                // Report EVENT
                if (preLoginState.isPreLoginValid()) {
                    event.report();
                } else {
                    new JsonBuilder()
                            .event(OneKeyEvent.PRE_LOGIN)
                            .field("p3rdErr", jsString)
                            .params("tianyi", "4.5.9", mnc, appId)
                            .send();
                }

                callback.onResult(jsString);
            }
        });
    }

    /**
     * The second branch is used only when preLoginState is null, giving the fixed code 80104.
     */
    public PreLoginStatus2 getStatus() {
        return preLoginState != null
                ? new PreLoginStatus2(
                preLoginState.resultCode,
                preLoginState.token,
                2,
                ""
        ) : new PreLoginStatus2(
                80104L,
                3,
                3,
                ""
        );
    }
}
