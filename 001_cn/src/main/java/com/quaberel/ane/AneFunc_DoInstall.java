package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * 通知更新的下载安装流程结束
 */
public class AneFunc_DoInstall extends AneFuncBase implements FREFunction {
	/**
	 * Only sends the updateDownInstEnd message. Nothing is installed by this call.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;

		AneFunc_CheckUpdate.notifySimpApkUpdateMsg(apiContext, "updateDownInstEnd");
		return null;
	}
}
