/*
 * Hands the last checked upgrade to the SDK for installation and tells the ActionScript side that
 * the download-and-install flow is over.
 */
package com.quaberel.ane;

import android.util.Log;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.main.upgrade.UpgradeManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * 通知更新的下载安装流程结束
 */
public class AneFunc_DoInstall extends AneFuncBase implements FREFunction {
	/**
	 * Installs what the last check or download prepared, then sends the updateDownInstEnd message.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;

		mOpeCenter.doInstall(UpgradeManager.lastChecked(), new UpgradeProgress<Void>() {
			@Override
			public void onFinished(int code, String message, Void aVoid) {
				Log.e(TAG, "Install failed: " + message);
			}
		});

		// Sent right after doInstall returns, without waiting for its listener, so the message can
		// arrive before installation ends.
		AneFunc_CheckUpdate.notifySimpApkUpdateMsg(apiContext, "updateDownInstEnd");
		return null;
	}
}
