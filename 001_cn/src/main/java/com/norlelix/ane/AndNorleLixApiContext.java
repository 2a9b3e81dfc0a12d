/*
 * Acts as the AIR extension context that ActionScript calls into. Constructing it registers it
 * with the activity wrapper for activity results and lifecycle changes, and stores it in
 * _lastInst, which static helpers such as AneFuncBase.appendLog read to reach the activity.
 * Activity and permission results are handed to AneFunc_InstallApk, lifecycle changes become
 * DEBUG_LOG status events, and getFunctions maps the ActionScript function names to their
 * handlers. dispose unregisters both listeners.
 */
package com.norlelix.ane;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallbackApkIo;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallbackApkIo;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class AndNorleLixApiContext extends FREContext implements ActivityResultCallbackApkIo, StateChangeCallbackApkIo {
    /**
     * Holds the most recently constructed context; dispose does not clear it.
     */
    public static AndNorleLixApiContext _lastInst;
    private BroadcastReceiver mReceiver;
    public int bBluetoothEnable = -1;
    public Boolean bHandleEnable = false;
    private AndroidActivityWrapper aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();

    public AndNorleLixApiContext() {
        // Registration happens here, so the context receives callbacks from the moment it exists
        // until dispose.
        aaw.addActivityResultListener(this);
        aaw.addActivityStateChangeListner(this);
        _lastInst = this;
    }

    @Override
    public void dispose() {
        // Nulling aaw after unregistering makes a repeated dispose call do nothing.
        if (aaw != null) {
            aaw.removeActivityResultListener(this);
            aaw.removeActivityStateChangeListner(this);
            aaw = null;
        }
    }

    public void setHandleEnable(Boolean val) {
        if (bHandleEnable != val) {
            bHandleEnable = val;
            if (bBluetoothEnable > 0 && bHandleEnable) {}
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The install helper sees the result first; String.valueOf in the log prints a null intent
        // as "null" instead of throwing.
        AneFunc_InstallApk.onActivityResult(this, requestCode, resultCode, intent);
        dispatchStatusEventAsync("DEBUG_LOG",
                "[onActivityResult] requestCode:" + requestCode + " , resultCode:" + resultCode + " , Intent:"
                + String.valueOf(intent));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results unchanged to AneFunc_InstallApk together with this context.
        AneFunc_InstallApk.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {
        // Each of the six listed lifecycle states sends one DEBUG_LOG event naming the matching
        // activity callback; any other state is ignored.
        if (state == AndroidActivityWrapper.ActivityState.STARTED) {
            dispatchStatusEventAsync("DEBUG_LOG", "[onActivityStateChanged] activity.onStart");
        } else if (state == AndroidActivityWrapper.ActivityState.RESTARTED) {
            dispatchStatusEventAsync("DEBUG_LOG", "[onActivityStateChanged] activity.onRestart");
        } else if (state == AndroidActivityWrapper.ActivityState.RESUMED) {
            dispatchStatusEventAsync("DEBUG_LOG", "[onActivityStateChanged] activity.onResume");
        } else if (state == AndroidActivityWrapper.ActivityState.PAUSED) {
            dispatchStatusEventAsync("DEBUG_LOG", "[onActivityStateChanged] activity.onPause");
        } else if (state == AndroidActivityWrapper.ActivityState.STOPPED) {
            dispatchStatusEventAsync("DEBUG_LOG", "[onActivityStateChanged] activity.onStop");
        } else if (state == AndroidActivityWrapper.ActivityState.DESTROYED) {
            dispatchStatusEventAsync("DEBUG_LOG", "[onActivityStateChanged] activity.onDestroy");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {}

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map and new handler objects are built on every call. The keys are the names
        // ActionScript passes when calling the extension, so they must stay exactly as spelled,
        // including verifyPermissions mapping to AneFunc_PermisionUtil and the requestPermisions
        // spelling.
        Map<String, FREFunction> mapFunc = new HashMap<>();
        mapFunc.put("init", new AneFunc_Init());
        mapFunc.put("close", new AneFunc_Close());
        mapFunc.put("getFileCount", new AneFunc_GetFileCount());
        mapFunc.put("getFilenameByIdx", new AneFunc_GetFilenameByIdx());
        mapFunc.put("loadFileByFilename", new AneFunc_LoadFileByFilename());
        mapFunc.put("loadFileByIdx", new AneFunc_LoadFileByIdx());
        mapFunc.put("checkApkFile", new AneFunc_CheckApkFile());
        mapFunc.put("newZipFile", new AneFunc_NewZipFile());
        mapFunc.put("writeFileDataToZip", new AneFunc_WriteFileDataToZip());
        mapFunc.put("endZipFile", new AneFunc_EndZipFile());
        mapFunc.put("installApk", new AneFunc_InstallApk());
        mapFunc.put("onNewIntent", new AneFunc_OnNewIntent());
        mapFunc.put("verifyPermissions", new AneFunc_PermisionUtil());
        mapFunc.put("getRingerMode", new AneFunc_GetRingerMode());
        mapFunc.put("listenVolumeMute", new AneFunc_VolumeMuteListener());
        mapFunc.put("checkPermission", new AneFunc_CheckPermission());
        mapFunc.put("requestPermisions", new AneFunc_RequestPermissions());
        return mapFunc;
    }
}
