/*
 * Asks the SDK whether an account is signed in and returns the answer synchronously as an
 * ActionScript Boolean, or null if the result object cannot be created on this thread.
 */
package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * 检测帐户是否已登录
 * 
 */
public class AneFunc_IsLogin extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		boolean blIsLogin = mOpeCenter.isLogin();
		FREObject result = null;
		try {
			result = FREObject.newObject(blIsLogin);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return result;
	}
}
