// Stand-in for the FN SDK (a sign-in and publishing SDK that can't be had): its device facts, as
// the 004 extension reaches them by reflection.
package com.ssjj.fnsdk.core;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class FNInfo {
    /** An id of this device: a name-based UUID of its ANDROID_ID and build facts. */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String facts = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(facts.getBytes()).toString();
    }

    /** The raw id of this installation: made on first use and kept in the app's preferences. */
    public static String getRawFNPid() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("fnsdk", Context.MODE_PRIVATE);
        String pid = prefs.getString("pid", null);
        if (pid == null) {
            pid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("pid", pid).apply();
        }
        return pid;
    }
}
