// Stand-in for the Alipay SDK (com.alipay.sdk), which can't be had: its connectivity helper.
package com.alipay.sdk.m.w;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class b {
    private b() {
    }

    /** The active network of the device, or null when there is none; the first argument is not used. */
    public static NetworkInfo a(Object unused, Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
