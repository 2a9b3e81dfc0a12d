/*
 * Registers the extension's native functions: getFunctions maps each ActionScript-callable name to
 * its handler object, and the bridge dispatches calls by that name.
 */
package com.pridavex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class PridaVexApiContext extends FREContext
{
	public PridaVexApiContext() {
	}
	
	/**
	 * Returns a Map of Functions
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		// A fresh map with new handler instances is built on each call; these keys are the names
		// ActionScript must use.
		Map<String, FREFunction> mapFunc = new HashMap<String, FREFunction>();
		
		mapFunc.put("getPackageResourcePath"	, new AneFunc_GetPackageResourcePath());
		mapFunc.put("getAndroidOsBuild"	, new AneFunc_GetAndroidOsBuild());
		mapFunc.put("getAndroidSystemProperty"	, new AneFunc_GetAndroidSystemProperty());
		mapFunc.put("getPackageName"	, new AneFunc_GetPackageName());
		
		return mapFunc;
	}

	/**
	 * dispose context
	 */
	@Override
	public void dispose() {
	}

}
