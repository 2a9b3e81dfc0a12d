/*
 * Serves as the extension context for the AIR native extension. It maps each ActionScript-visible
 * function name to the FREFunction object that handles it. The runtime asks for this table through
 * getFunctions and then dispatches calls by key. The context keeps no state of its own, and
 * dispose has nothing to release.
 */
package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class QuabeRelApiContext extends FREContext {

    @Override
    public void dispose() {}

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map and new function objects are built on every call, so no handler instance is
        // shared between two tables. Keys must match the names the ActionScript side passes
        // exactly, and an unknown name finds no handler.
        Map<String, FREFunction> mapFunc = new HashMap<>();
        mapFunc.put("init", new AneFunc_Init());
        mapFunc.put("setConfig", new AneFunc_SetConfig());
        mapFunc.put("login", new AneFunc_Login());
        mapFunc.put("logout", new AneFunc_Logout());
        mapFunc.put("switchAccount", new AneFunc_SwitchAccount());
        mapFunc.put("isLogin", new AneFunc_IsLogin());
        mapFunc.put("getCurrentAccount", new AneFunc_GetCurrentAccount());
        mapFunc.put("destroy", new AneFunc_Destroy());
        mapFunc.put("nameAuth", new AneFunc_NameAuth());
        mapFunc.put("recharge", new AneFunc_Recharge());
        mapFunc.put("bindPhone", new AneFunc_BindPhone());
        mapFunc.put("checkBindPhoneState", new AneFunc_CheckBindPhoneState());
        mapFunc.put("shouldQuitGame", new AneFunc_ShouldQuitGame());
        mapFunc.put("reportViolation", new AneFunc_ReportViolation());
        mapFunc.put("checkUpdate", new AneFunc_CheckUpdate());
        mapFunc.put("doDownload", new AneFunc_DoDownload());
        mapFunc.put("doInstall", new AneFunc_DoInstall());
        return mapFunc;
    }
}
