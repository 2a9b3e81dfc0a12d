// Stand-in for the FN SDK (a sign-in and publishing SDK that can't be had): its entry point. It
// knows one function, showWebView, which shows the page named by webType in a dialog.
package com.ssjj.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;

public class SsjjFNSDK {
    private static final SsjjFNSDK instance = new SsjjFNSDK();

    public static SsjjFNSDK getInstance() {
        return instance;
    }

    public Boolean isSurportFunc(String funcName) {
        return "showWebView".equals(funcName);
    }

    /** Runs a function by name; the result tells what was done, or null for an unknown function. */
    public Object invoke(Activity activity, String funcName, SsjjFNParams params, SsjjFNListener listener) {
        if (!isSurportFunc(funcName)) {
            return null;
        }
        new AlertDialog.Builder(activity).setTitle(params.get("webType")).show();
        return funcName + " " + params;
    }
}
