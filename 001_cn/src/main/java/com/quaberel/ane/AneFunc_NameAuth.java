/*
 * Ignores its arguments, calls nothing in the SDK and always returns null to ActionScript.
 */
package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * 实名认证, 当前不执行任何操作
 * 
 */
public class AneFunc_NameAuth extends AneFuncBase implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		return null;
	}
}
