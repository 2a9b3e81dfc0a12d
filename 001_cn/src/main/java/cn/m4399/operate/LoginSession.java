/*
 * Holds China Mobile's pre-login state for one login and shares a single pending request among its
 * callers. start saves the config, drops any held result and runs ensureReady. ensureReady answers
 * from the held info while it is valid; otherwise it asks the carrier SDK once and queues the
 * other callers. The answer sets last and, on success, info. status turns last into a
 * PreLoginStatus2, and finish drops info.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * China Mobile's pre-login for one login: start runs it, ensureReady reuses it while it is valid or
 * runs it again, finish spends it once its token has been used.
 */
public class LoginSession {
    private static final int REQUEST_CODE = 100;

    private ClientConfig config;
    private PreLoginStatus last;
    private CmPreLoginInfo info;
    /**
     * Callers waiting for the one pending getPhoneInfo call; an empty list means no call is in
     * flight.
     */
    private final List<AlListener<CmPreLoginInfo>> waiting = new ArrayList<>();

    public void start(String service, ClientConfig config, final LoginListener listener) {
        AlLog.v("****** 1.1 CmUnion session for %s", service);
        this.config = config;
        this.info = null;
        ensureReady(new AlListener<CmPreLoginInfo>() {
            @Override
            public void onFinished(AlResult<CmPreLoginInfo> result) {
                listener.onResult(result.code(), result.message());
            }
        });
    }

    public void ensureReady(AlListener<CmPreLoginInfo> listener) {
        if (info != null && info.isValid()) {
            listener.onFinished(new AlResult<>(0, true, "ok", info));
            return;
        }
        if (config == null) {
            listener.onFinished(new AlResult<CmPreLoginInfo>(80104, false, "no pre-login"));
            return;
        }
        // Only the caller that brings the list to size 1 starts a request. Later callers return
        // here and get the same result, so two quick calls cost one carrier request.
        waiting.add(listener);
        if (waiting.size() > 1) {
            return;
        }
        GenAuthnHelper.getInstance(AlContext.appContext()).getPhoneInfo(config.cmId(), config.cmKey(),
                new GenTokenListener() {
                    @Override
                    public void onGetTokenComplete(int code, JSONObject json) {
                        last = PreLoginStatus.fromJson(json);
                        AlLog.d("====== 1.2 CmUnion pre-login: %s", last);
                        AlResult<CmPreLoginInfo> result = last.isSuccess()
                                ? new AlResult<>(0, true, last.resultDesc, info = new CmPreLoginInfo(json, last.expiredAt))
                                : new AlResult<CmPreLoginInfo>(last.resultCode, false, last.resultDesc);
                        // The list is copied and cleared before anyone is notified, so a listener
                        // that calls ensureReady again starts a fresh request instead of joining a
                        // list that is being iterated.
                        List<AlListener<CmPreLoginInfo>> listeners = new ArrayList<>(waiting);
                        waiting.clear();
                        for (AlListener<CmPreLoginInfo> l : listeners) {
                            l.onFinished(result);
                        }
                    }
                }, REQUEST_CODE);
    }

    public PreLoginStatus2 status() {
        // Before any answer, this reports code 80104 with cause 3 and no token.
        return last != null
                ? new PreLoginStatus2(last.resultCode, last.token, 1, last.resultDesc)
                : new PreLoginStatus2(80104L, 3, 1, "");
    }

    /**
     * The auth page used the pre-login; the next authorization runs a new one.
     */
    public void finish() {
        info = null;
    }
}
