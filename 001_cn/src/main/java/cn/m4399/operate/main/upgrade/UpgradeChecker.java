/*
 * Posts the game key, package, installed version and APK MD5 to the check endpoint, and turns the
 * answer into an AlResult that always carries a GameUpgradeInfo. Transport failures and unreadable
 * bodies get an error message built from the codes. A readable answer is parsed into a full info
 * only for code 200 with a result object.
 */
package cn.m4399.operate.main.upgrade;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import org.json.JSONObject;

/**
 * Asks the upgrade server whether a newer version than the installed one exists. Synchronous: call
 * it off the main thread. Code 200 carries the new version, 10501 means up to date.
 */
class UpgradeChecker {
    static final String CHECK_URL = "https://api.sdk.example/upgrade/check";
    static final int CODE_NEED_UPGRADE = 200;

    static AlResult<GameUpgradeInfo> check(String apkPath, String apkMd5, String downloadDir) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        Response resp = Request.post().api(CHECK_URL)
                .body("game_key", config != null ? config.getGameKey() : "")
                .body("package", App.packageName())
                .body("version_code", String.valueOf(App.versionCode()))
                .body("version_name", App.versionName())
                .body("apk_md5", apkMd5)
                .loggable(UpgradeManager.log)
                .execute();
        JSONObject root = resp.json();
        if (resp.code() != 0 || root == null) {
            // A transport error keeps its own code; a response with code 0 but no JSON body gets
            // 183.
            int code = resp.code() != 0 ? resp.code() : 183;
            String msg = Res.getString(Res.string("m4399_network_error"), code, resp.httpCode());
            return new AlResult<>(code, false, msg, new GameUpgradeInfo().setCode(code).setMessage(msg));
        }
        // A body without a code falls back to the HTTP status; e.g. HTTP 200 with no code field is
        // read as code 200.
        int code = root.optInt("code", resp.httpCode());
        String msg = root.optString("message", "");
        JSONObject result = root.optJSONObject("result");
        GameUpgradeInfo info = code == CODE_NEED_UPGRADE && result != null
                ? GameUpgradeInfo.parse(result, apkPath, downloadDir, App.packageName())
                : new GameUpgradeInfo();
        info.setCode(code).setMessage(msg);
        UpgradeManager.log.v("Upgrade check: {0}", info);
        // success is true only for code 200; 10501 and every other code come back as a failed
        // result that still carries the message and an info.
        return new AlResult<>(code, code == CODE_NEED_UPGRADE, msg, info);
    }
}
