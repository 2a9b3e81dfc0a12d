package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AneFunc_Destroy extends AneFuncBase implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Only logs out through the SDK. It returns null; accountLogout comes from the init listener.
        mOpeCenter.logout();

        return null;
    }
}
