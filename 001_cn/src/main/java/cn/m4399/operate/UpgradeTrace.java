/*
 * Posts which upgrade path the player used, together with the app's package name and version code;
 * reportWap is the shortcut for way 3.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

/**
 * Tells the upgrade server which way the player took to upgrade: 0 the game box, 1 the in-game
 * download, 2 the game box as the fallback of a WAP upgrade, 3 the WAP page.
 */
public class UpgradeTrace {
    static final String TRACE_URL = "https://api.sdk.example/upgrade/trace";
    private static final int WAP = 3;

    public static void report(int way) {
        Request.post().api(TRACE_URL)
                .body("package", App.packageName())
                .body("version_code", String.valueOf(App.versionCode()))
                .body("way", String.valueOf(way))
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                    }
                });
    }

    public static void reportWap() {
        report(WAP);
    }
}
