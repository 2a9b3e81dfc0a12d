/*
 * Prompts the user to install the game box. show fetches the download arguments; when they hold a
 * url, it copies them, adds the optional prompt and trace text, and hands the copy to
 * ActionRouter.downloadApk. With no url it only toasts the request's message.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * 游戏盒未安装时提示安装：取回游戏盒下载参数，经 {@link ActionRouter#downloadApk} 弹出
 * {@link BoxDownloadDialog}，确认后用系统下载管理器下载
 */
public class GameBoxInstallDialog {

    public void show(Activity activity, boolean isShowDialog, int traceRes) {
        show(activity, null, isShowDialog, traceRes);
    }

    /**
     * @param msg          对话框提示；为空时用服务端下发的
     * @param isShowDialog 与 ActionRouter 相同：决定确认下载时上报 198（true）或 196（false）
     * @param traceRes     来源追踪的字符串资源，0 表示无
     */
    public void show(final Activity activity, final String msg, final boolean isShowDialog, final int traceRes) {
        DownloadArgs.fetch(new AlListener<JSONObject>() {
            @Override
            public void onFinished(AlResult<JSONObject> result) {
                JSONObject args = result.data();
                // Because DownloadArgs falls back to its cache, a failed request still proceeds if
                // earlier arguments were good. An empty url means neither the request nor the
                // cache had one.
                if (TextUtils.isEmpty(args.optString("url"))) {
                    ActivityExt.toast(result.message());
                    return;
                }
                try {
                    // Copying keeps the shared DownloadArgs.cached object free of this call's
                    // prompt and trace keys.
                    JSONObject data = new JSONObject(args.toString());
                    // An empty msg keeps the prompt sent by the server.
                    if (!TextUtils.isEmpty(msg)) {
                        data.put("prompt", msg);
                    }
                    if (traceRes != 0) {
                        data.put("intent_external_trace", Res.getString(traceRes));
                    }
                    ActionRouter.downloadApk(activity, data, isShowDialog);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
