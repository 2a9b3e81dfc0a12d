/*
 * Wraps the storage check as a runtime function: call ignores its arguments and returns the
 * boolean from verifyStoragePermissions.
 */
package com.norlelix.ane;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * verifyPermissions: asks for the storage permissions when they are not granted yet. Returns true
 * when writing to storage is already allowed.
 */
public class AneFunc_PermisionUtil extends AneFuncBase implements FREFunction {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean verifyStoragePermissions(Activity activity) {
        // Only the write permission is checked, but read and write are requested together.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: the answer goes to the activity's
            // onRequestPermissionsResult with request code 1, and false is returned now even if
            // the user then grants it.
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }

    public FREObject call(FREContext context, FREObject[] args) {
        boolean granted = verifyStoragePermissions(context.getActivity());

        FREObject object;
        try {
            object = FREObject.newObject(granted);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }
}
