/*
 * Holds the outcome of a pre-login call as parsed by fromJson, turning the relative token lifetime
 * into an absolute expiry time. isSuccess and isPreLoginValid test the same stored code against
 * different values.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * 预登录状态相关信息类
 * <p>
 * 用于记录预登录所返回的状态、预登录时间、有效值等信息
 */

public class PreLoginStatus {

    private static final int CODE_CMCC_OK = 102101;
    private static final int CODE_CMCC_ALT_OK = 102102;
    private static final int DEFAULT_TOKEN_EXPIRES_SEC = 120; // 默认的 token 过期时间，120 s

    int resultCode;                    // 返回的状态码
    String resultDesc;                 // 返回的描述
    String authType;                   // 认证数字
    String authTypeDes;
    String token;
    String traceId;                    // 日志 id
    long expiredAt;                    // token 的过期时间点

    static PreLoginStatus fromJson(JSONObject json) {
        PreLoginStatus status = new PreLoginStatus();
        // A missing resultCode is read as 3 and passed through ResultCodeMapper.map with 3 as its
        // second argument, so the field holds the mapped value, not the raw one.
        status.resultCode = ResultCodeMapper.map(json.optInt("resultCode", 3), 3);
        status.resultDesc = json.optString("desc", "");
        status.authType = json.optString("authType");
        status.authTypeDes = json.optString("authTypeDes");
        status.token = json.optString("token");
        status.traceId = json.optString("traceId");

        // tokenExpiresIn is in seconds and defaults to 120; when it is missing, expiredAt is now
        // plus 120 * 1000 = 120000 ms.
        status.expiredAt = System.currentTimeMillis() + json.optLong("tokenExpiresIn", DEFAULT_TOKEN_EXPIRES_SEC) * 1000;

        return status;
    }

    /**
     * 预登录是否成功
     */
    public boolean isSuccess() {
        return resultCode == 0;
    }

    @Override
    @NonNull
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", authType='" + authType + '\'' +
                ", authTypeDes='" + authTypeDes + '\'' +
                ", token='" + token + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }

    public boolean isPreLoginValid() {
        // Compares the mapped code with the two constants, separately from isSuccess, which checks
        // for 0.
        return resultCode == CODE_CMCC_ALT_OK || resultCode == CODE_CMCC_OK;
    }
}
