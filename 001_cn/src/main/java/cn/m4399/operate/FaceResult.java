/*
 * Immutable outcome of one verification step: a pass flag, a code and a message. summary renders
 * them under fv_-prefixed keys, which differ from the code and msg keys that FaceVerifyEvent sets
 * itself.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The verification service's answer to one step (sign-in or face check).
 */
public class FaceResult {
    private final boolean passed;
    private final String code;
    private final String message;

    public FaceResult(boolean passed, String code, String message) {
        this.passed = passed;
        this.code = code;
        this.message = message;
    }

    public boolean isPassed() {
        return passed;
    }

    public String code() {
        return code;
    }

    public String message() {
        return message;
    }

    JSONObject summary() {
        JSONObject json = new JSONObject();
        try {
            // A null code or message removes that key, because JSONObject.put with null removes
            // rather than stores.
            json.put("fv_passed", passed).put("fv_code", code).put("fv_msg", message);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
