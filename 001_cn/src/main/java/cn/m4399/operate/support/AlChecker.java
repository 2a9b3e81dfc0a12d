/*
 * Static checks made before acting: whether an activity can still show UI, whether a package is
 * installed, whether a network is connected and whether an intent has a handler. All of them go
 * through the app context from AlContext.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AlChecker {

    public static boolean isActivityValid(Activity activity) {
        // Null, finishing and destroyed activities all count as unusable.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isAppInstalled(String pkg) {
        try {
            AlContext.appContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * These three each check one fixed package name through isAppInstalled.
     */
    public static boolean isGameBoxInstalled() {
        return isAppInstalled("com.m4399.gamecenter");
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled("com.tencent.mm");
    }

    public static boolean isQQInstalled() {
        return isAppInstalled("com.tencent.mobileqq");
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkValid() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both give false.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isIntentSupported(Intent intent) {
        return intent != null && intent.resolveActivity(AlContext.appContext().getPackageManager()) != null;
    }
}
