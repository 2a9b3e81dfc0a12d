/*
 * Turns a download reference that is not an apk into an apk URL. On the calling thread it posts
 * the reference as md5, together with the package and the common params. It then moves to the UI
 * thread, where it dismisses the progress dialog and either passes a copy of data carrying the
 * resolved url to ActionRouter.downloadApk or toasts a failure message. execute is called
 * synchronously, so run belongs on a worker thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

/**
 * 下载地址不是 apk 时（如文件 md5），在工作线程向服务端解析出 apk 地址，
 * 再回到 UI 线程关闭进度框并按 apk 下载
 */
public class DownloadResolveTask implements Runnable {
    static final String RESOLVE_URL = "https://m.api.example/openapiv2/download-resolve.html";
    private final String url;
    private final JSONObject data;
    private final Activity activity;
    private final Dialog dialog;
    private final boolean isShowDialog;

    public DownloadResolveTask(String url, JSONObject data, Activity activity, Dialog dialog, boolean isShowDialog) {
        this.url = url;
        this.data = data;
        this.activity = activity;
        this.dialog = dialog;
        this.isShowDialog = isShowDialog;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<>(SdkProvider.instance().commonParams());
        params.put("md5", url);
        params.put("package", data.optString("package"));
        Response response = Request.post().api(RESOLVE_URL).body(params).execute();
        // Only code 0 from the request layer yields a parsed body. Otherwise root stays null and
        // the failure text is the network error string, formatted with the request code and the
        // HTTP status.
        JSONObject root = response.code() == 0 ? response.json() : null;
        JSONObject result = root != null && root.optInt("code") == 200 ? root.optJSONObject("result") : null;
        // An empty url marks failure. When the server did answer, its own message is shown, even
        // if the code was 200 and the url was missing.
        final String apkUrl = result != null ? result.optString("url") : "";
        final String failure = root != null ? root.optString("message")
                : Res.getString(Res.string("m4399_network_error"), response.code(), response.httpCode());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed on every path before anything else, so it never stays up
                // once resolving ends.
                dialog.dismiss();
                // If the activity went away while the request ran, only the toast is shown and
                // nothing is downloaded.
                if (TextUtils.isEmpty(apkUrl) || !AlChecker.isActivityValid(activity)) {
                    ActivityExt.toast(failure);
                    return;
                }
                try {
                    // Copying data through its string form keeps the caller's object unchanged
                    // when url is overwritten.
                    ActionRouter.downloadApk(activity, new JSONObject(data.toString()).put("url", apkUrl), isShowDialog);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
