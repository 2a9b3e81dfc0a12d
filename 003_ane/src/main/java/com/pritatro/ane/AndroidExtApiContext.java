package com.pritatro.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Class implements a context that needs to provide a map between function names and delegate functions.
 *
 */
public class AndroidExtApiContext extends FREContext
{
	/** Default constructor */
	public AndroidExtApiContext() {}

	/**
	 * Returns a map between function names and delegate FRE objects.
	 */
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Keys are the names the AIR side passes when calling into the extension, so renaming one
		// here breaks that caller. A new map is built on every call, and a repeated key would keep
		// only the last function put.
		Map<String, FREFunction> mapFunc = new HashMap<String, FREFunction>();

		//AndroidExt
		mapFunc.put("getPackageResourcePath", new AneFunc_GetPackageResourcePath());
		mapFunc.put("getAndroidOsBuild", new AneFunc_GetAndroidOsBuild());
		mapFunc.put("getAndroidSystemProperty",	new AneFunc_GetAndroidSystemProperty());
		mapFunc.put("getAndroidSysStr", 		new AneFunc_GetAndroidSysStr());
		mapFunc.put("checkFR",					new AneFunc_CheckFR());
		mapFunc.put("isGameBoxInstalled",   new AneFunc_isGameBoxInstalled());
		mapFunc.put("jumpYXHAppPage",       new AneFunc_jumpYXHAppPage());
		mapFunc.put("openYXHApp", new AneFunc_openYXHApp());
        mapFunc.put("verifyPermissions",new com.norlelix.ane.AneFunc_PermisionUtil());
        mapFunc.put("httpRequest",		        new AneFunc_httpRequest());

		return mapFunc;
	}

	@Override
	public void dispose() {}
}
