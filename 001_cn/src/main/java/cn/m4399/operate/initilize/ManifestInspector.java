/*
 * Reads the running app's own manifest data through PackageManager and reflection, and checks its
 * bundled assets, to answer deployment questions for SdkLint. It finds which expected activities,
 * services, permissions and asset files are absent, whether the file provider authority matches
 * the package, and whether the app's window resize setup is acceptable. The activity and service
 * lookups share filterMissingNames, which compares declared component names against an expected
 * list. Lookups that throw inside their try blocks yield a permissive result, an empty list or
 * true, rather than an exception. The only mutable state is resizeModeValue, which the resize
 * check compares against.
 */
package cn.m4399.operate.initilize;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Find Android java API to access `AndroidManifest.xml` */
class ManifestInspector {
    /**
     * Value that isResizeModeLocked compares the launcher activity's reflected resizeMode field
     * against; it is 0 unless other code assigns it.
     */
    public static int resizeModeValue;
    /**
     * Bit tested in the application's reflected privateFlags field by hasPrivateFlag; all of its
     * bits must be set for a match.
     */
    public static final int FLAGS_MASK = 2048;
    private static final String FILE_PROVIDER_CLASS = "cn.m4399.operate.OpeFileProvider";

    /**
     * Returns true when the private flag is set or cannot be read. Otherwise it takes the first
     * launcher activity: if there is none, or its resize mode matches resizeModeValue, the result
     * is still true. Only when the launcher's resize mode differs does the result depend on
     * handlesAllConfigChanges.
     */
    static boolean isAppNonResizable(PackageManager packageManager, String pkgName) {
        boolean appResizeableFalse = true;
        try {
            appResizeableFalse = hasPrivateFlag(packageManager.getPackageInfo(pkgName, 0).applicationInfo);
            AlLog.v("*************** appResizeableActivityFalse : %s", appResizeableFalse);
        } catch (Exception ignored) {
        }
        if (!appResizeableFalse) {
            // The first ResolveInfo is prior
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(pkgName);
            List<ResolveInfo> launchers = packageManager.queryIntentActivities(intent, 0);
            // queryIntentActivities may return several matches; only index 0 is used, and an empty
            // result skips straight to returning true.
            ResolveInfo resolveInfo = launchers.isEmpty() ? null : launchers.get(0);
            if (resolveInfo != null) {
                final ActivityInfo activityInfo = resolveInfo.activityInfo;
                boolean launcherResizeableActivityFalse = isResizeModeLocked(activityInfo);
                AlLog.v("*************** launcherResizeableActivityFalse: %s",
                        launcherResizeableActivityFalse);
                if (!launcherResizeableActivityFalse) {
                    return handlesAllConfigChanges(activityInfo);
                }
            }
        }

        return true;
    }

    /**
     * check if file provider registered
     *
     * @return true if it's ok, otherwise false
     */
    static boolean isFileProviderOk(PackageManager packageManager, String pkgName) {
        String expectedAuthority = pkgName + ".operate.FileProvider";
        List<ProviderInfo> providers =
                packageManager.queryContentProviders(
                        pkgName, android.os.Process.myUid(), 0);
        if (providers != null && providers.size() > 0) {
            try {
                for (ProviderInfo provider : providers) {
                    if (FILE_PROVIDER_CLASS.equals(provider.name)
                            && !expectedAuthority.equals(provider.authority)) {
                        return false;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * get all permissions the app requested
     *
     * @param packageManager System API gateway
     * @param pkgName        package name
     * @return the names of permissions the app requested
     */
    @NonNull
    static List<String> getRequestedPermissions(PackageManager packageManager, String pkgName) {
        List<String> requestedNames;
        try {
            // Arrays.asList wraps the array in a fixed-size list, so callers may only read it.
            // When the app requests no permissions the array is null, asList throws, and the catch
            // returns an empty list instead.
            PackageInfo pkgInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            requestedNames = Arrays.asList(pkgInfo.requestedPermissions);
        } catch (Throwable ignored) {
            requestedNames = new ArrayList<>();
        }

        return requestedNames;
    }

    /**
     * Reads ActivityInfo's resizeMode field by reflection and compares it with resizeModeValue. A
     * missing field or denied access yields false, which sends isAppNonResizable on to the
     * config-changes test.
     */
    private static boolean isResizeModeLocked(ActivityInfo activityInfo) {
        try {
            Field resizeMode = activityInfo.getClass().getDeclaredField("resizeMode");
            resizeMode.setAccessible(true);
            return resizeMode.getInt(activityInfo) == resizeModeValue;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Find missing service components
     *
     * @param packageManager System API gateway
     * @param pkgName        package name
     * @param services       service names to find
     * @return the names of unregistered components, or an empty list if all components are ok
     */
    static List<String> getMissingServices(
            PackageManager packageManager, String pkgName, String[] services) {
        List<String> missingNames;
        try {
            ServiceInfo[] serviceInfos =
                    packageManager.getPackageInfo(pkgName, PackageManager.GET_SERVICES).services;
            // If the package lookup or filtering throws, for example on a null services argument,
            // the result is an empty list, so nothing is reported missing.
            missingNames = filterMissingNames(serviceInfos, services);
        } catch (Throwable ignored) {
            missingNames = new ArrayList<>();
        }

        return missingNames;
    }

    /**
     * Reflects ApplicationInfo.privateFlags and checks that every bit of FLAGS_MASK is set. Any
     * reflection failure is reported as the flag being absent.
     */
    private static boolean hasPrivateFlag(Object appInfo) {
        try {
            Field privateFlags = appInfo.getClass().getDeclaredField("privateFlags");
            privateFlags.setAccessible(true);
            if (FLAGS_MASK == (privateFlags.getInt(appInfo) & FLAGS_MASK)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * An activity passes only if its configChanges contains every listed bit. For example,
     * configChanges = 128|1024 keeps orientation and screen size, but fails at keyboardHidden
     * (32), because 32|1152 = 1184 ≠ 1152.
     */
    private static boolean handlesAllConfigChanges(ActivityInfo activityInfo) {
        int[] CONFIG_CHANGES = new int[]{ActivityInfo.CONFIG_ORIENTATION, // 128
                ActivityInfo.CONFIG_SCREEN_SIZE, // 1024
                ActivityInfo.CONFIG_KEYBOARD_HIDDEN, // 32
                ActivityInfo.CONFIG_SCREEN_LAYOUT, // 256
                ActivityInfo.CONFIG_NAVIGATION, // 64
                ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE, // 2048
                ActivityInfo.CONFIG_FONT_SCALE}; // 1073741824
        for (int config : CONFIG_CHANGES) {
            if ((config | activityInfo.configChanges) != activityInfo.configChanges) {
                return false;
            }
        }
        return true;
    }

    /**
     * Find missing activities
     *
     * @param packageManager System API gateway
     * @param pkgName        package name
     * @param activities     activity names to find
     * @return the names of unregistered components, or an empty list if all components are ok
     */
    @NonNull
    static List<String> getMissingActivities(
            PackageManager packageManager, String pkgName, String[] activities) {
        List<String> missingNames ;
        try {
            ActivityInfo[] activityInfos =
                    packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities;
            missingNames = filterMissingNames(activityInfos, activities);
        } catch (Throwable ignored) {
            missingNames = new ArrayList<>();
        }
        return missingNames;
    }

    @NonNull
    static List<String> getMissingAssets(String[] assetNames) {
        // Each asset counts as missing only when opening it throws IOException; other exceptions
        // propagate to the caller. If there is no application context, no asset is opened and none
        // is reported missing.
        List<String> missingAssets = new ArrayList<>();
        for (String asset : assetNames) {
            try {
                Context appContext = AlContext.appContext();
                if (appContext != null) {
                    // The stream is opened only to prove the asset exists and is closed at once.
                    appContext.getResources().getAssets().open(asset).close();
                }
            } catch (IOException e) {
                missingAssets.add(asset);
            }
        }
        return missingAssets;
    }

    /**
     * Exact, case-sensitive match of each expected name against PackageItemInfo.name, at a cost of
     * expected × declared comparisons. Duplicate expected names are reported once per occurrence.
     * A null arrayNames throws, which both callers turn into an empty result.
     */
    private static List<String> filterMissingNames(PackageItemInfo[] components, String[] arrayNames) {
        List<String> missingComponentNames = new ArrayList<>();

        // A null or empty component array declares none, so every expected name is missing.
        if (components == null || components.length <= 0) {
            // A fresh ArrayList is returned so the result is mutable, like the list built below.
            return new ArrayList<>(Arrays.asList(arrayNames));
        }

        for (String expectedAndroidComponent : arrayNames) {
            boolean isMissing = true;
            for (PackageItemInfo componentInfo : components) {
                if (expectedAndroidComponent.equals(componentInfo.name)) {
                    isMissing = false;
                    break;
                }
            }

            if (isMissing) {
                missingComponentNames.add(expectedAndroidComponent);
            }
        }

        return missingComponentNames;
    }
}
