/*
 * Succeeds only on HTTP 200, whatever the JSON holds.
 */
package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The response's root JSON as it is; empty until a response came.
 */
public class JSONModel implements ResponseModel {
    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int httpCode, JSONObject root) {
        // Stored before the check, so json() holds the root even when the response fails; parse
        // does nothing.
        json = root;
        return httpCode == 200;
    }

    @Override
    public void parse(JSONObject result) {
    }

    public JSONObject json() {
        return json;
    }
}
