/*
 * Runs the one-key login exchange. init sets appId, and requestLogin adds op, sdkVer and appId to
 * the caller's params and posts them. The response becomes one AlResult<JSONObject>, which goes to
 * an optional auth callback and an optional login callback. Only a server code of 200 with a
 * result object counts as a signed-in user.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * Exchanges a carrier token for a user at the sign-in server; the answer's code 200 with its
 * result object is a signed-in user.
 */
public class CmSdkClient {
    private final String op;
    private final String ver;
    private final String service;
    private String appId;

    public CmSdkClient(String op, String ver, String service) {
        this.op = op;
        this.ver = ver;
        this.service = service;
    }

    /**
     * Call this before requestLogin; until then appId is null and is put into the params as null.
     */
    public void init(String appId) {
        this.appId = appId;
    }

    public void requestLogin(String url, Map<String, String> params, LoginCallback loginCallback) {
        requestLogin(url, params, loginCallback, null);
    }

    public void requestLogin(String url, Map<String, String> params, final LoginCallback loginCallback,
                             final AuthCallback authCallback) {
        // The caller's map is changed in place, so it must accept put calls, and afterwards it
        // holds these three keys.
        params.put("op", op);
        params.put("sdkVer", ver);
        params.put("appId", appId);
        AlLog.d("====== 4.1 %s login request for %s", op, service);
        Request.post().api(url).body(params).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                AlResult<JSONObject> user = parse(result);
                // When both callbacks are given, the auth callback runs first, and both receive
                // the same result object.
                if (authCallback != null) {
                    authCallback.onAuthFinished(user);
                }
                if (loginCallback != null) {
                    loginCallback.onLoginFinished(user);
                }
            }
        });
    }

    private static AlResult<JSONObject> parse(AlResult<Response> result) {
        JSONObject root = result.data() != null ? result.data().json() : null;
        // A transport failure, or a body without JSON, keeps the request's own code and message.
        if (!result.success() || root == null) {
            return new AlResult<>(result.code(), false, result.message());
        }
        int code = root.optInt("code");
        String msg = root.optString("message");
        JSONObject user = root.optJSONObject("result");
        // Example: {"code":200,"result":{...}} succeeds with that object, while {"code":200}
        // without result, or code 401, fails with the server's code and message.
        return code == 200 && user != null
                ? new AlResult<>(code, true, msg, user)
                : new AlResult<JSONObject>(code, false, msg);
    }
}
