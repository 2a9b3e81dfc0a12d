// Stands in for China Mobile's one-key sign-in SDK (com.cmic.gen.sdk, quick login), which can't be had.
// getPhoneInfo pre-logs in from the SIM (TelephonyManager's operator code and line number): a China
// Mobile SIM (46000/02/04/07/08) with a number answers 103000 with the masked number, anything else
// 200010. loginAuth pre-logs in the same way and shows GenLoginAuthActivity (number, privacy line,
// privacy checkbox, login button); the page-in listener gets 200087. Login with the box ticked answers
// 103000 with a token the sign-in server reads ("CM" + base64url of appId|phone|expiresAtMs); back
// answers 200020.
package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

public class GenAuthnHelper {
    public static final String OK = "103000";
    public static final String PAGE_IN = "200087";
    public static final String NO_SIM = "200010";
    public static final String CANCELED = "200020";
    static final int TOKEN_EXPIRES_SEC = 120;

    private static GenAuthnHelper instance;

    private Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private GenLoginPageInListener pageInListener;
    private GenAuthThemeConfig themeConfig;
    private GenTokenListener authListener;
    private String authAppId;
    private WeakReference<Activity> page;

    private GenAuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context);
        }
        instance.context = context.getApplicationContext(); // the caller's application (a new one per test)
        return instance;
    }

    public void setPageInListener(GenLoginPageInListener listener) {
        this.pageInListener = listener;
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        this.themeConfig = config;
    }

    public GenAuthThemeConfig getAuthThemeConfig() {
        return themeConfig;
    }

    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener, int requestCode) {
        deliver(listener, preLogin());
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener, int requestCode) {
        JSONObject pre = preLogin();
        if (!OK.equals(pre.optString("resultCode"))) {
            deliver(listener, pre);
            return;
        }
        authListener = listener;
        authAppId = appId;
        context.startActivity(new Intent(context, GenLoginAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("securityphone", pre.optString("securityphone")));
    }

    public void quitAuthActivity() {
        Activity activity = page != null ? page.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        page = null;
    }

    /** The auth page is up. */
    public void onPageIn(Activity activity) {
        page = new WeakReference<>(activity);
        if (pageInListener != null) {
            pageInListener.onLoginPageInComplete(PAGE_IN, json(PAGE_IN, "授权页成功调起"));
        }
    }

    /** The user agreed and pressed login. */
    public void onAuthorize() {
        String phone = lineNumber();
        long expiresAt = System.currentTimeMillis() + TOKEN_EXPIRES_SEC * 1000L;
        String token = "CM" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString((authAppId + "|" + phone + "|" + expiresAt).getBytes(StandardCharsets.UTF_8));
        JSONObject answer = json(OK, "true");
        put(answer, "token", token);
        put(answer, "authType", "7");
        put(answer, "authTypeDes", "网关鉴权");
        put(answer, "tokenExpiresIn", TOKEN_EXPIRES_SEC);
        deliverAuth(answer);
    }

    /** The user left the page. */
    public void onCancel() {
        deliverAuth(json(CANCELED, "用户取消登录"));
        page = null;
    }

    private void deliverAuth(JSONObject answer) {
        GenTokenListener listener = authListener;
        authListener = null;
        if (listener != null) {
            deliver(listener, answer);
        }
    }

    private JSONObject preLogin() {
        String phone = lineNumber();
        if (!isChinaMobile(simOperator()) || phone.length() < 7) {
            return json(NO_SIM, "无法识别sim卡或没有sim卡");
        }
        JSONObject answer = json(OK, "true");
        put(answer, "securityphone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        put(answer, "operatorType", "1");
        put(answer, "tokenExpiresIn", TOKEN_EXPIRES_SEC);
        return answer;
    }

    private void deliver(final GenTokenListener listener, final JSONObject answer) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(Integer.parseInt(answer.optString("resultCode")), answer);
            }
        });
    }

    private static boolean isChinaMobile(String op) {
        return Arrays.asList("46000", "46002", "46004", "46007", "46008").contains(op);
    }

    private String simOperator() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimOperator() != null ? tm.getSimOperator() : "";
    }

    private String lineNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String n = tm != null ? tm.getLine1Number() : null;
            n = n != null ? n.replaceAll("[^0-9]", "") : "";
            return n.startsWith("86") && n.length() == 13 ? n.substring(2) : n;
        } catch (SecurityException e) {
            return "";
        }
    }

    private static JSONObject json(String code, String desc) {
        JSONObject json = new JSONObject();
        put(json, "resultCode", code);
        put(json, "desc", desc);
        put(json, "traceId", UUID.randomUUID().toString());
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
