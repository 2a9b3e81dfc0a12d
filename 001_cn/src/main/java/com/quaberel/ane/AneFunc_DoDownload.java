/*
 * Starts the download of the upgrade that UpgradeManager last checked and relays each stage to the
 * ActionScript side through AneFunc_CheckUpdate.notifySimpApkUpdateMsg, using the apiContext
 * captured in call. The listener sends downStart first, then downProgress as the download
 * advances, and ends with downSuccess or downFail.
 */
package com.quaberel.ane;

import android.util.Log;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.main.upgrade.UpgradeManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AneFunc_DoDownload extends AneFuncBase implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // The cast assumes the runtime passes the extension's own QuabeRelApiContext; it is final
        // so the listener can still send messages after call has returned.
        final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;

        UpgradeInfo info = UpgradeManager.lastChecked();
        // The info of the last check is passed. call returns null at once, so the outcome arrives
        // only through this listener.
        mOpeCenter.doDownload(info, new UpgradeProgress<Void>() { // 执行

            @Override
            public void onStart() {
                // 下载开启
                Log.d(TAG, "onUpdateStart");
                AneFunc_CheckUpdate
                        .notifySimpApkUpdateMsg(apiContext, "downStart");
            }

            @Override
            public void onProgress(long... values) {
                // values[0] is the current count and values[1] the maximum.
                long progress = values[0];
                long max = values[1];
                long rate = (progress * 100) / max;
                // Builds bare key-value text without braces for the helper to use, so progress 512
                // of 2048 gives "progress":512,"max":2048.
                String extProp = "\"progress\":" + progress + ",\"max\":" + max;

                AneFunc_CheckUpdate.notifySimpApkUpdateMsg(apiContext,
                        "downProgress", extProp);

            }

            @Override
            public void onFinished(int statusCode, String desc, Void aResult) {
                // Status codes 0 and -1 are both reported as success; any other code, such as 3,
                // sends downFail.
                if (statusCode == 0 || statusCode == -1) {
                    // 下载成功回调
                    Log.d(TAG, "onUpdateSuccess");
                    AneFunc_CheckUpdate.notifySimpApkUpdateMsg(apiContext,
                            "downSuccess");

                } else {
                    //下载失败回调
                    Log.d(TAG, "onUpdateFail");
                    AneFunc_CheckUpdate.notifySimpApkUpdateMsg(apiContext,
                            "downFail");
                }
            }
        });
        return null;
    }

}
