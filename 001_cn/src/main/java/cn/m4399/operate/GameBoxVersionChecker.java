/*
 * Asks the server what the game box needs for sharing video and judges the installed box against
 * that. check sends the installed box version with the common params. VersionInfo accepts a body
 * with code 200 and a result object, and reads the minimum version, minimum seconds and message. A
 * successful answer becomes a failure carrying the server's message when no box version is known
 * or when compareVersion ranks the installed one below minVersion; any other result passes through
 * unchanged.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

/**
 * 向服务端查询游戏盒分享视频的要求：最低游戏盒版本、最短时长与提示。
 * 已装游戏盒的版本按数字逐段比较（{@link ActionRouter#compareVersion}），不低于要求才算成功
 */
public class GameBoxVersionChecker {
    static final String CHECK_URL = "https://api.sdk.example/openapiv2/gamebox-share-check.html";

    public static class VersionInfo implements ResponseModel {
        public String minVersion;
        public int minSeconds;
        public String message;

        @Override
        public boolean isSuccess(int httpCode, JSONObject root) {
            return root.optInt("code") == 200 && root.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject result) {
            minVersion = result.optString("min_version");
            minSeconds = result.optInt("min_seconds");
            message = result.optString("message");
        }
    }

    public static void check(final AlListener<VersionInfo> listener) {
        final String boxVersion = App.gameBoxVersionName();
        Map<String, String> params = new HashMap<>(SdkProvider.instance().commonParams());
        params.put("box_version", boxVersion);
        Request.post()
                .api(CHECK_URL)
                .body(params)
                .execute(VersionInfo.class, new AlListener<VersionInfo>() {
                    @Override
                    public void onFinished(AlResult<VersionInfo> result) {
                        VersionInfo info = result.data();
                        // An empty box version fails without any comparison, so a device without
                        // the box never passes. The success check comes first, so info is read
                        // only when the request succeeded.
                        if (result.success() && (boxVersion.isEmpty()
                                || ActionRouter.compareVersion(boxVersion, info.minVersion) < 0)) {
                            // The failure keeps the server's code and the parsed info, so callers
                            // can still read minSeconds and the message.
                            listener.onFinished(new AlResult<>(result.code(), false, info.message, info));
                        } else {
                            listener.onFinished(result);
                        }
                    }
                });
    }
}
