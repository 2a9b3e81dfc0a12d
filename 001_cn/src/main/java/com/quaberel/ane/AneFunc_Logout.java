/*
 * Signs the current account out through the SDK and returns null; no result is sent back from
 * here.
 */
package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * 用户注销
 * 
 */
public class AneFunc_Logout extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mOpeCenter.logout();
		return null;
	}
}
