/*
 * Acts as the context that ActionScript calls pass through: it gives the runtime a
 * name-to-function map and, as an activity listener, forwards app pause and resume to the SDK.
 * Listeners are registered in the constructor and removed in dispose, so a context keeps receiving
 * activity callbacks until it is disposed. The function classes also cast to it to send status
 * events back to ActionScript.
 */
package com.telvonix.ane;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallbackACESDK;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.AndroidActivityWrapper.ActivityState;
import com.adobe.air.StateChangeCallbackACESDK;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.tencent.tersafe2.TP2Sdk;

import java.util.HashMap;
import java.util.Map;

public final class TELVONIXApiContext extends FREContext implements  ActivityResultCallbackACESDK, StateChangeCallbackACESDK{
    public int bBluetoothEnable = -1;
    public Boolean bHandleEnable = false;


    /**
     * The wrapper is looked up once when the context is built; dispose sets it to null.
     */
    private AndroidActivityWrapper aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();

    /**
     * Registering here means activity callbacks begin as soon as createContext returns this
     * object.
     */
    public TELVONIXApiContext() {
        this.aaw.addActivityResultListener(this);
        this.aaw.addActivityStateChangeListner(this);
    }

    @Override
    public void dispose() {
        // The null check makes a second dispose do nothing.
        if(this.aaw != null) {
            this.aaw.removeActivityResultListener(this);
            this.aaw.removeActivityStateChangeListner(this);
            this.aaw = null;
        }

    }

    public void setHandleEnable(Boolean value)
    {
        if  (bHandleEnable != value)
        {
            bHandleEnable = value;
            if (bBluetoothEnable > 0 && bHandleEnable == true)
            {

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Only the RESUMED and PAUSED states reach the SDK; no other state calls into it here.
     */
    @Override
    public void onActivityStateChanged(ActivityState as){

        if (as == ActivityState.STARTED || as == ActivityState.RESTARTED)
        {

        }

        if (as == ActivityState.RESUMED)
        {
            // The resume and pause calls follow the activity's own lifecycle, with no ActionScript
            // call involved.
            TP2Sdk.onAppResume();
        }

        if (as == ActivityState.PAUSED)
        {
            TP2Sdk.onAppPause();
        }
        if (as == ActivityState.STOPPED)
        {

        }
        if (as == ActivityState.DESTROYED)
        {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration config){
    }

    /**
     * The keys are the names ActionScript passes to ExtensionContext.call, so renaming a key
     * breaks any caller that uses the old name.
     */
    @Override
    public Map<String, FREFunction> getFunctions() {
        // A fresh map and fresh function objects are built on each call; the function classes hold
        // no fields.
        Map<String, FREFunction> mapFunc = new HashMap<String, FREFunction>();

        mapFunc.put("initEx", new ACEAneFunc_initEx());
        mapFunc.put("ioctl", new ACEAneFunc_ioctl());
        mapFunc.put("onUserLogin", new ACEAneFunc_onUserLogin());
        mapFunc.put("getReportData", new ACEAneFunc_getReportData());
        mapFunc.put("getReportData2", new ACEAneFunc_getReportData2());

        return mapFunc;
    }
}
