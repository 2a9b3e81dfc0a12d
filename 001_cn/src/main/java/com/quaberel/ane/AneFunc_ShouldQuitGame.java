/*
 * Lets the SDK ask the player whether to quit and forwards the answer as a shouldQuit_CB status
 * event; call returns null at once.
 */
package com.quaberel.ane;

import cn.m4399.operate.OperateCenter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * 是否退出游戏，根据提示退出游戏过程
 * 
 */
public class AneFunc_ShouldQuitGame extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final QuabeRelApiContext apiContext = (QuabeRelApiContext) context;
		mOpeCenter.shouldQuitGame(apiContext.getActivity(),
				new OperateCenter.OnQuitGameListener() {
					@Override
					public void onQuitGame(boolean isNotSuspend) {
						// Only a true answer is sent, so the payload is always the text True, and
						// a false answer sends nothing.
						if (isNotSuspend) {
							apiContext.dispatchStatusEventAsync(""
									+ (isNotSuspend ? "True" : "False"),
									"shouldQuit_CB");
						}
					}
				});
		return null;
	}
}
