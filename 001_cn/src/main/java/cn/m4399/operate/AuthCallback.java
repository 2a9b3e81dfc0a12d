/*
 * A single-method callback carrying the raw JSON answer wrapped in an AlResult.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * Gets the answer of the token exchange, before the login callback does.
 */
public interface AuthCallback {
    void onAuthFinished(AlResult<JSONObject> result);
}
