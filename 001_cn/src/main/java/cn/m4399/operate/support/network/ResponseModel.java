/*
 * Lets Request.execute(Class, listener) decide success from the JSON and fill a typed result.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A model filled from a response: isSuccess checks the root JSON, parse reads its result.
 */
public interface ResponseModel {
    boolean isSuccess(int httpCode, JSONObject root);

    void parse(JSONObject result);
}
