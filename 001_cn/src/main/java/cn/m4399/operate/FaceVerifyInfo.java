/*
 * Response model for a face verification order. isSuccess accepts HTTP 200 with a body whose code
 * is 200 and whose result is not empty. parse copies the order fields, turning missing keys into
 * empty strings, and summary gives the face id and order number for event reports.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the server gives for a face verification order: the face id, the real-name data to verify
 * against, and the signed nonce for the verification service's sign-in.
 */
public class FaceVerifyInfo implements ResponseModel {
    public String faceId;
    public String orderNo;
    public String name;
    public String idNo;
    public String nonce;
    public String sign;

    @Override
    public boolean isSuccess(int httpCode, JSONObject root) {
        return httpCode == 200 && new JSONLint().same(200, "code").notEmpty("result").on(root);
    }

    @Override
    public void parse(JSONObject result) {
        faceId = result.optString("face_id");
        orderNo = result.optString("order_no");
        name = result.optString("name");
        idNo = result.optString("id_no");
        nonce = result.optString("nonce");
        sign = result.optString("sign");
    }

    JSONObject summary() {
        JSONObject json = new JSONObject();
        try {
            // Fields still null before parse are left out, because JSONObject.put with null
            // removes the key.
            json.put("face_id", faceId).put("order_no", orderNo);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
