/*
 * Parses China Telecom's pre-login reply into a code, a message, a token and an expiry time, and
 * decides whether the pre-login can still be used.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * China Telecom's pre-login answer: {"result":0,"msg":..,"data":{"accessCode":..,"number":..,
 * "expiredTime":seconds}}. Valid while result is 0, an access code is there and it has not expired.
 */
public class PreLoginState {
    int resultCode = -1;
    String token;
    private String msg = "";
    private String number;
    private long expiredAt;

    static PreLoginState parse(String json) {
        PreLoginState state = new PreLoginState();
        try {
            JSONObject root = new JSONObject(json);
            state.resultCode = root.optInt("result", -1);
            state.msg = root.optString("msg", "");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                state.token = data.optString("accessCode", null);
                state.number = data.optString("number");
                // expiredTime counts seconds from now, so 3600 sets the expiry an hour ahead. A
                // missing value gives 0, and the state expires at once.
                state.expiredAt = System.currentTimeMillis() + data.optLong("expiredTime") * 1000;
            }
        } catch (Exception e) {
            // Unparseable input keeps resultCode at -1 and puts the raw text in msg, so the state
            // is never valid.
            state.msg = String.valueOf(json);
        }
        return state;
    }

    boolean isPreLoginValid() {
        // Without a data object, token stays null and expiredAt stays 0, so this returns false.
        return resultCode == 0 && token != null && System.currentTimeMillis() < expiredAt;
    }

    String message() {
        return msg;
    }

    @NonNull
    @Override
    public String toString() {
        return "PreLoginState{resultCode=" + resultCode + ", msg='" + msg + "', number='" + number
                + "', token='" + token + "', expiredAt=" + expiredAt + '}';
    }
}
