/*
 * Supplies the extension's function table, mapping each name callable from ActionScript to a new
 * handler instance; the constructor and dispose do no work.
 */
package com.quarenex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class FnExtApiContext extends FREContext {


	public FnExtApiContext() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// A fresh map with fresh handlers is built on every call.
		Map<String, FREFunction> mapFunc = new HashMap<String, FREFunction>();
		mapFunc.put("getFnDeviceId", new AneFunc_GetFnDeviceId());
		mapFunc.put("SsjjFNSDKisSurportFunc", new AneFunc_SsjjFNSDKisSurportFunc());
		mapFunc.put("SsjjFNSDKinvokeShowWebView", new AneFunc_SsjjFNSDKinvokeShowWebView());
		

		return mapFunc;
	}


}
