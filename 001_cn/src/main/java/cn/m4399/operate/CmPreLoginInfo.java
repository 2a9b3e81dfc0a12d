/*
 * Holds one pre-login answer: the masked phone number and operator type read from the JSON, plus
 * an absolute expiry time in milliseconds that isValid compares with the current clock.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * What China Mobile's pre-login answered: the masked phone number and when the pre-login expires.
 */
public class CmPreLoginInfo {
    public final String securityPhone;
    public final String operatorType;
    final long expiredAt;

    /**
     * Missing keys become empty strings through optString, and expiredAt is taken as an
     * epoch-millisecond deadline, not a duration.
     */
    CmPreLoginInfo(JSONObject json, long expiredAt) {
        this.securityPhone = json.optString("securityphone");
        this.operatorType = json.optString("operatorType");
        this.expiredAt = expiredAt;
    }

    /**
     * The answer is valid strictly before expiredAt, so at that exact millisecond it already
     * counts as expired.
     */
    boolean isValid() {
        return System.currentTimeMillis() < expiredAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginInfo{phone='" + securityPhone + "', operator='" + operatorType + "', expiredAt=" + expiredAt + '}';
    }
}
