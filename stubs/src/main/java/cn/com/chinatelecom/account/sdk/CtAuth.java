// Stands in for the China Telecom account SDK (one-key sign-in), which can't be had. requestPreLogin
// answers from the SIM (TelephonyManager's operator code and line number), on the main thread: a China
// Telecom SIM (46003/46005/46011) with a number gives {"result":0,"msg":"success","data":{"accessCode":
// "CT" + base64url of phone|expiresAtMs,"number":masked,"operatorType":"CT","expiredTime":3600}};
// anything else {"result":-8100,"msg":...}.
package cn.com.chinatelecom.account.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.m4399.operate.support.AlContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public class CtAuth {
    private static final int EXPIRES_SEC = 3600;
    private static final CtAuth INSTANCE = new CtAuth();

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void requestPreLogin(CtSetting setting, final ResultListener listener) {
        final String answer = preLogin();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(answer);
            }
        });
    }

    private String preLogin() {
        TelephonyManager tm = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm != null ? tm.getSimOperator() : null;
        String phone = "";
        try {
            phone = tm != null && tm.getLine1Number() != null ? tm.getLine1Number().replaceAll("[^0-9]", "") : "";
        } catch (SecurityException ignored) {
        }
        if (!Arrays.asList("46003", "46005", "46011").contains(op) || phone.length() < 7) {
            return "{\"result\":-8100,\"msg\":\"非电信号码或无法识别SIM卡\"}";
        }
        long expiresAt = System.currentTimeMillis() + EXPIRES_SEC * 1000L;
        String code = "CT" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString((phone + "|" + expiresAt).getBytes(StandardCharsets.UTF_8));
        String masked = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
        return "{\"result\":0,\"msg\":\"success\",\"data\":{\"accessCode\":\"" + code + "\",\"number\":\"" + masked
                + "\",\"operatorType\":\"CT\",\"expiredTime\":" + EXPIRES_SEC + "}}";
    }
}
