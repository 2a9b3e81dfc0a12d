/*
 * Bridges Java callers to the native library loaded in the static block, which may fail without
 * stopping class loading. Each native method is static synchronized, so calls serialize on the
 * SMSDK class lock. Public wrappers catch any Throwable, including link errors from a missing
 * library. v1 returns the error text, v3 returns an empty string, and x3, x5, z2 and idType
 * rethrow it as an IOException.
 */
package com.ishumei.mirror.smantifraud.dfp;

import android.content.Context;
import android.util.Log;

import com.ishumei.mirror.smantifraud.report.ErrorReporter;

import java.io.IOException;

public class SMSDK {
    private static final String TAG = "Smlog";

    /**
     * The four codes are distinct; UNKNOWN_ID is the only negative one.
     */
    public static final int SERVER_ID = 1;
    public static final int LOCAL_ID = 0;
    /**
     * 来自sdk旧版本
     */
    public static final int OLD_ID = 2;
    public static final int UNKNOWN_ID = -1;

    static {
        // A load failure is reported and logged but not rethrown, so the class still initializes
        // and each later native call throws instead.
        try {
            System.loadLibrary("smsdk_mirror");
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
            Log.e(TAG, "libsmsdk_mirror.so load failed.", e);
        }
    }

    /**
     * native symbols
     */

    public static synchronized native boolean ma();

    /**
     * Never throws: any Throwable from w1 is turned into its toString text by "" + e and returned,
     * so callers get either the native result or an error string of the same type.
     */
    public static String v1(Context ctx,
                            String organization,
                            String appId,
                            String publicKeyBase64,
                            String cacheFolderPath,
                            String sessionShareKey,
                            String extraInfo,
                            String defaultServerId,
                            long timeMillis,
                            boolean isProductionOrSandBoxUrl) {
        String deviceInfo;
        try {
            deviceInfo = w1(ctx, organization, appId,
                    publicKeyBase64, cacheFolderPath, sessionShareKey,
                    extraInfo, defaultServerId, timeMillis, isProductionOrSandBoxUrl);
        } catch (Throwable e) {
            deviceInfo = "" + e;
        }
        return deviceInfo;
    }

    /**
     * Any Throwable leaves result at its empty-string start, so failures read as "", while a null
     * from w3 passes through as null.
     */
    public static String v3(Context ctx,
                            String organization,
                            String appId,
                            String publicKeyBase64,
                            String deviceID) {
        String result = "";
        try {
            result = w3(ctx, organization, appId, publicKeyBase64, deviceID);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Being public, w1 can be called directly, skipping v1's catch.
     */
    public static synchronized native String w1(Context ctx,
                                                String organization,
                                                String appId,
                                                String publicKeyBase64,
                                                String cacheFolderPath,
                                                String sessionShareKey,
                                                String extraInfo,
                                                String defaultServerId,
                                                long timeMillis,
                                                boolean isProductionOrSandBoxUrl);

    private static synchronized native String w3(Context ctx,
                                                 String organization,
                                                 String appId,
                                                 String publicKeyBase64,
                                                 String deviceID);

    /**
     * 参数顺序与native方法相反
     */
    public static String x3(String in, String red) throws IOException {
        // The arguments are swapped before the native call; the Throwable is kept as the
        // IOException cause.
        try {
            return x4(red, in);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    private static synchronized native String x4(String red, String in);

    /**
     * 参数顺序与native方法相反
     */
    public static String x5(String in, String blue) throws IOException {
        // The arguments are swapped as in x3, and failures are wrapped the same way.
        try {
            return x6(blue, in);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    private static synchronized native String x6(String blue, String in);

    private static synchronized native String z1();

    public static String z2() throws IOException {
        // Failures, including a missing library, come back as an IOException with the cause
        // attached.
        try {
            return z1();
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    private static synchronized native int z3(String id);

    public static int idType(String id) throws IOException {
        // Failures raise an IOException; no code such as UNKNOWN_ID is returned in their place.
        try {
            return z3(id);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static String getCodePath(Context ctx) {
        // A null context yields the fixed text "ctx_is_null" rather than an exception, so the
        // result is a non-null string whenever a Context is given.
        if (null == ctx) return "ctx_is_null";
        return ctx.getPackageCodePath();
    }
}
