/*
 * Builds the User-Agent value that Method sets on every connection, with Dalvik as the fallback
 * when http.agent is unset.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.App;

public class Headers {

    /* The system agent followed by the app's package and version. */
    public static String userAgent() {
        return System.getProperty("http.agent", "Dalvik") + " " + App.packageName() + "/" + App.versionName();
    }
}
