/*
 * Fetches the game box download arguments from the server and keeps the last successful result in
 * the static cached field. fetch posts the common SDK params plus the box package name, and Model
 * accepts only a body whose code is 200 and that has a result object; that object becomes the new
 * cache. Callers always receive cached, so a failed request still yields the last good arguments,
 * or an empty object if no request has succeeded yet.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

/**
 * 游戏盒下载参数（url、package、弹窗文案）；最近一次成功取回的结果存于 {@link #cached}
 */
public class DownloadArgs {
    static final String DOWNLOAD_ARGS_URL = "https://m.api.example/openapiv2/gamebox-download.html";
    /**
     * Each success replaces the object as a whole and nothing edits it in place, so a reader holds
     * either the old object or the new one.
     */
    static JSONObject cached = new JSONObject();

    static class Model implements ResponseModel {
        JSONObject args;

        @Override
        public boolean isSuccess(int httpCode, JSONObject root) {
            return root.optInt("code") == 200 && root.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject result) {
            args = result;
        }
    }

    /**
     * 回调的数据总是 {@link #cached}：成功时为新取回的参数，失败时为上次的（初始为空对象）
     */
    public static void fetch(final AlListener<JSONObject> listener) {
        // The common params are copied so that adding the package key leaves the provider's map
        // unchanged.
        Map<String, String> params = new HashMap<>(SdkProvider.instance().commonParams());
        params.put("package", GameBoxBuilder.PACKAGE);
        Request.post()
                .api(DOWNLOAD_ARGS_URL)
                .body(params)
                .execute(Model.class, new AlListener<Model>() {
                    @Override
                    public void onFinished(AlResult<Model> result) {
                        if (result.success()) {
                            cached = result.data().args;
                        }
                        // Even on failure the listener gets cached, paired with the request's
                        // outcome.
                        listener.onFinished(new AlResult<>(result, cached));
                    }
                });
    }
}
