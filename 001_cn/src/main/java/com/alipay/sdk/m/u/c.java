/*
 * Supplies device and environment values: a lazily created shared instance returns a fixed device
 * id, serial and string, and static helpers read the locale and the network type. a(Context)
 * builds a combined id through the shared instance and keeps its first eight characters.
 */
package com.alipay.sdk.m.u;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class c {

    public static final String a = "";
    public static c instance;

    public c(Context context) {}

    /**
     * Only the first call creates the instance; later calls return it and ignore their context.
     */
    public static c b(Context context) {
        if (instance == null) {
            instance = new c(context);
        }
        return instance;
    }

    /**
     * Returns the initial empty value when the context is null or reading the configuration
     * throws.
     */
    public static String c(Context context) {
        String locale = "";
        try {
            if (context != null) {
                locale = context.getResources().getConfiguration().locale.toString();
            }
        } catch (Throwable ignore) {
        }
        return locale;
    }

    /**
     * Mobile connections map their subtype through g.a, Wi-Fi gives g.WIFI, and a null info, any
     * other type or an exception leaves g.NONE.
     */
    public static g d(Context context) {
        g type = g.NONE;
        try {
            NetworkInfo networkInfo = com.alipay.sdk.m.w.b.a(null, context);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                type = g.a(networkInfo.getSubtype());
            } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                type = g.WIFI;
            }
        } catch (Exception ignore) {
            type = g.NONE;
        }
        return type;
    }

    /* ----------------------------------------------------device info---------------------------------------------------- */

    public String a() {
        String uniqueId = "";
        String deviceId = b();
        uniqueId += (deviceId + "|");
        String serial = c();
        if (TextUtils.isEmpty(serial)) {
            uniqueId += "000000000000000";
        } else {
            uniqueId += serial;
        }
        return uniqueId;
    }

    /**
     * b() returns fifteen characters, so the joined id is 31 long and these eight always come from
     * it.
     */
    public static String a(Context context) {
        String uniqueId = "";
        uniqueId = b(context).a();
        return uniqueId.substring(0, 8);
    }

    public String b() {
        String deviceId = "000000000000000";
        return deviceId;
    }

    public String c() {
        String serial = "000000000000000";
        return serial;
    }

    public String d() {
      return a;
    }
}
