/*
 * Runs a fixed series of startup deployment checks against the host app and collects each failure
 * as an Issue in an IssueReport. The constructor captures package facts and a debug bit mask.
 * lint() then runs every check in order and passes the report to reportIssues, which shows a
 * dialog when configured, sends an event and logs text. Each inner check reads the shared outer
 * fields (pkgName, targetSdk, debuggable, packageManager, mask) and asks ManifestInspector for
 * manifest data. A check whose mask bit is set records its issue unconditionally, so the reporting
 * path can be exercised without a broken manifest.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.provider.config.ProviderConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 启动检查  */
public class SdkLint {
    /**
     * Package name of the host app; also used to build the expected file provider authority.
     */
    final String pkgName;
    /**
     * The app's declared targetSdkVersion, not the device's API level. The file provider and
     * permission checks compare against this value.
     */
    final int targetSdk;
    final boolean debuggable;
    /**
     * Bit mask from readMask; bit 0b1 forces the debug check, 0b10 the file provider check, and so
     * on up to 0b1000000 for assets.
     */
    final int mask;
    final PackageManager packageManager;
    final IssueReport issues;
    final ProviderConfig config;

    /**
     * Construct SdkLint object with applicationContext
     *
     * @param context    required to get `pkgName` `targetSdk` `debuggable` as fast as possible
     * @param debuggable is foreground app in debugging mode
     */
    public SdkLint(Context context, boolean debuggable, ProviderConfig config) {
        // readMask runs before config is assigned and depends only on AlContext options, so this
        // ordering does not affect it.
        this.packageManager = context.getPackageManager();
        this.pkgName = context.getPackageName();
        this.targetSdk = context.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        this.mask = readMask();
        this.config = config;
        this.issues = new IssueReport();
    }

    /** Dump the issue report to a dialog or logcat. */
    void reportIssues(Activity activity) {
        // Nothing is shown, reported or logged when every check passed.
        if (issues.issues.size() > 0) {
            // Show dialog if check failed
            if (config.showLintDialog) {
                new IssueDialog(activity, issues.issues, config).show();
            }

            // Report the issues as an event
            new EventBuilder().name("init.check")
                    .param("issues", issues.toJson()).report();

            AlLog.e("SDK Lint Result: %s", issues.toText(config));
        }
    }

    @Override
    public @NonNull String toString() {
        return "SdkLint{"
                + "pkgName='"
                + pkgName
                + '\''
                + ", targetSdkVersion="
                + targetSdk
                + ", debuggable="
                + debuggable
                + ", mask="
                + mask
                + ", output="
                + issues
                + '}';
    }

    /**
     * A report to list deployment issues
     */
    static class IssueReport {
        /**
         * Issues are kept in the order the checks added them, which is the order toJson and toText
         * output them.
         */
        List<Issue> issues = new ArrayList<>();

        /**
         * Collect an issue to report
         *
         * @param issue the issue object
         * @return always false
         */
        boolean add(Issue issue) {
            issues.add(issue);
            return false;
        }

        /** Export issue report as a json string */
        String toJson() {
            String json = "{}";
            try {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < issues.size(); i++) {
                    final Issue issue = issues.get(i);
                    JSONObject tag = new JSONObject();
                    tag.put("anchor", issue.anchor);
                    tag.put("name", issue.name);
                    tag.put("desc", issue.desc);
                    arr.put(i, tag);
                }
                json = arr.toString();
            } catch (Exception ignored) {
            }

            return json;
        }

        /** Export issue report as a text content */
        String toText(ProviderConfig config) {
            StringBuilder builder = new StringBuilder(config.lintTitle);
            for (int i = 0; i < issues.size(); i++) {
                final Issue issue = issues.get(i);
                builder.append("\n")
                        .append(issue.name)
                        .append(": ")
                        .append(issue.tagFor(config.lintDocUrl))
                        .append("\n\t")
                        .append(issue.desc);

                // Details: User defined app components
                if (issue.details.length() != 0) {
                    builder.append(issue.details);
                }
            }

            return builder.toString();
        }
    }

    /**
     * An issue to describe a deployment flaw
     */
    static class Issue {
        /**
         * Collects lines of the form "\n\t<name>" so toText can append them directly after the
         * description.
         */
        final StringBuilder details = new StringBuilder();
        String anchor;
        String name;
        String desc;

        /**
         * name and desc are string resource ids resolved immediately through Res. params fill
         * placeholders in the description, such as the provider class and authority passed by
         * FileProviderCheck.
         */
        Issue(String tag, int name, int desc, Object... params) {
            this.anchor = tag;
            this.name = resString(name);
            this.desc = resString(desc, params);
        }

        /**
         * Builds the documentation link for this issue; for example, base "u" and anchor
         * "debuggable_flag" give "u#debuggable_flag".
         */
        String tagFor(String docUrl) {
            return docUrl + '#' + anchor;
        }

        /**
         * Returns this so a check can chain details into issues.add in one expression.
         */
        Issue addDetails(Iterable<? extends CharSequence> missingNames) {
            for (CharSequence component : missingNames) {
                details.append("\n\t").append(component);
            }

            return this;
        }

        Issue addDetails(String[] componentNames) {
            for (String component : componentNames) {
                details.append("\n\t").append(component);
            }

            return this;
        }

        private String resString(int stringId, Object... formatParams) {
            return Res.getString(stringId, formatParams);
        }
    }

    /** Reads a bit mask that forces a check to report its issue. for debugging only */
    private int readMask() {
        int mask = 0;
        String bits = SdkFileIO.read(AlContext.options().mainDir() + "/sdk_lint_flag");
        try {
            if (!TextUtils.isEmpty(bits)) {
                AlLog.v("sdk lint mock flag red: %s", bits);
                mask = Integer.parseInt(bits.trim(), 2);
            }
        } catch (Throwable ignored) {
        }

        return mask;
    }

    /**
     * True only when every bit in the argument is set in mask; with mask 0, no check is forced.
     */
    private boolean isMasked(int bits) {
        return (mask & bits) == bits;
    }

    /**
     * Every check is run and all their issues are collected before a single report. The boolean
     * each check returns does not stop the loop.
     */
    void lint(Activity activity) {
        long start = System.currentTimeMillis();
        AlLog.v("Start of SdkLint: %s", this);

        List<Check> checkers = new ArrayList<>();
        checkers.add(new DebugFlagCheck());
        checkers.add(new FileProviderCheck());
        checkers.add(new ActivitySizeModeCheck());
        checkers.add(new ActivitiesRequiredCheck());
        checkers.add(new ServicesRequiredCheck());
        checkers.add(new PermissionsRequiredCheck());
        checkers.add(new AssetsRequiredCheck());

        // Start checking
        for (Check checker : checkers) {
            checker.check();
        }

        reportIssues(activity);

        AlLog.v("End of SdkLint, consumed(ms): %s", System.currentTimeMillis() - start);
    }

    private interface Check {

        /**
         * Start checking.
         *
         * @return continue the check chain
         */
        boolean check();
    }

    /** Check if `debuggable` */
    private class DebugFlagCheck implements Check {

        @Override
        public boolean check() {
            // Passes when the app is not debuggable, unless bit 0b1 forces the issue.
            if (!debuggable && !isMasked(0b1)) {
                return true;
            }
            return issues.add(
                    new Issue(
                            "debuggable_flag",
                            Res.string("m4399_ope_init_issue_debug_state_subject"),
                            Res.string("m4399_ope_init_issue_debug_state_desc")));
        }
    }

    /**
     * Check if file provider is registered correctly.
     */
    private class FileProviderCheck implements Check {
        private static final String FILE_PROVIDER_CLASS = "cn.m4399.operate.OpeFileProvider";

        @Override
        public boolean check() {
            boolean passed = true;
            // Same expected authority rule that ManifestInspector.isFileProviderOk enforces; it is
            // passed as a format argument for the description.
            String expectedAuthority = pkgName + ".operate.FileProvider";
            Issue issue = new Issue(
                    "file_provider",
                    Res.string("m4399_ope_init_issue_file_provider_subject"),
                    Res.string("m4399_ope_init_issue_file_provider_desc"),
                    FILE_PROVIDER_CLASS,
                    expectedAuthority);
            if (isMasked(0b10)) {
                passed = issues.add(issue);
            } else if (targetSdk >= Build.VERSION_CODES.N
                    && !ManifestInspector.isFileProviderOk(packageManager, pkgName)) {
                passed = issues.add(issue);
            }
            return passed;
        }
    }

    /** Check the resize settings of the app and its launcher activity, for android N or higher only. */
    private class ActivitySizeModeCheck implements Check {

        @Override
        public boolean check() {
            boolean passed = true;
            Issue issue = new Issue(
                    "activity_size_mode", Res.string("m4399_ope_init_issue_activity_size_mode_subject")
                    ,
                    Res.string("m4399_ope_init_issue_activity_size_mode_desc"));
            if (isMasked(0b100)) {
                passed = issues.add(issue);
            } else if (Device.SDK_INT >= Build.VERSION_CODES.N
                    && !ManifestInspector.isAppNonResizable(packageManager, pkgName)) {
                return issues.add(issue);
            }
            return passed;
        }
    }

    /** Check if missing activities */
    private class ActivitiesRequiredCheck implements Check {
        private final String[] ACTIVITY_NAMES = {
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "activities_required",
                    Res.string("m4399_ope_init_issue_activity_required_subject"),
                    Res.string("m4399_ope_init_issue_activity_required_desc"));
            // Expects to be configured in `AndroidManifest.xml`
            if (isMasked(0b1000)) {
                return issues.add(issue.addDetails(ACTIVITY_NAMES));
            }

            List<String> missingActivities =
                    ManifestInspector.getMissingActivities(packageManager, pkgName, ACTIVITY_NAMES);
            // Activities are matched by exact class name. If the manifest query fails, nothing
            // counts as missing.
            if (missingActivities.size() != 0) {
                return issues.add(issue.addDetails(missingActivities));
            }
            return true;
        }
    }

    /** Check if missing service components */
    private class ServicesRequiredCheck implements Check {
        private final String[] SERVICE_NAMES = {
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "services_required",
                    Res.string("m4399_ope_init_issue_service_required_subject"),
                    Res.string("m4399_ope_init_issue_service_required_desc"));
            // Expects to be configured in `AndroidManifest.xml`
            if (isMasked(0b10000)) {
                return issues.add(issue.addDetails(SERVICE_NAMES));
            }

            List<String> missingServices =
                    ManifestInspector.getMissingServices(packageManager, pkgName, SERVICE_NAMES);
            // Like the activity check, a failed package lookup yields an empty list and the check
            // passes.
            if (missingServices.size() != 0) {
                return issues.add(issue.addDetails(missingServices));
            }
            return true;
        }
    }

    /** Check if permissions are all there */
    private class PermissionsRequiredCheck implements Check {

        private static final String REQUEST_INSTALL_PERMISSION =
                "android.permission.REQUEST_INSTALL_PACKAGES";

        private static final String READ_STORAGE_PERMISSION =
                "android.permission.READ_EXTERNAL_STORAGE";

        private final String[] PERMISSIONS = {
                "android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE",
                "android.permission.GET_TASKS"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "permissions_required",
                    Res.string("m4399_ope_init_issue_permission_required_subject"),
                    Res.string("m4399_ope_init_issue_permission_required_desc"));
            // Expects to be configured in `AndroidManifest.xml`
            if (isMasked(0b100000)) {
                return issues.add(issue.addDetails(PERMISSIONS));
            }

            List<String> missingPermissions = new ArrayList<>();
            List<String> requested =
                    ManifestInspector.getRequestedPermissions(packageManager, pkgName);
            // Permissions are compared by exact string against the requested list; an app whose
            // package lookup fails has an empty list, so every base permission is reported
            // missing.
            for (String permission : PERMISSIONS) {
                if (!requested.contains(permission)) {
                    missingPermissions.add(permission);
                }
            }

            // For example, with targetSdk 30 both the install permission (required from O, 26) and
            // the storage read permission (required below TIRAMISU, 33) are checked. With
            // targetSdk 33 only the install permission is added.
            if (targetSdk >= Build.VERSION_CODES.O) {
                if (!requested.contains(REQUEST_INSTALL_PERMISSION)) {
                    missingPermissions.add(REQUEST_INSTALL_PERMISSION);
                }
            }

            if (targetSdk < Build.VERSION_CODES.TIRAMISU) {
                if (!requested.contains(READ_STORAGE_PERMISSION)) {
                    missingPermissions.add(READ_STORAGE_PERMISSION);
                }
            }

            if (missingPermissions.size() > 0) {
                return issues.add(issue.addDetails(missingPermissions));
            }
            return true;
        }
    }

    /** Check if assets files are all there */
    private class AssetsRequiredCheck implements Check {
        /**
         * Paths are relative to the APK's assets directory, as AssetManager.open expects.
         */
        private final String[] ASSET_NAMES = {
                "m4399_ope_fab_hide_animation.gif", "models/face-tracker-v001/yt_model_config.ini"
        };

        @Override
        public boolean check() {
            Issue issue = new Issue(
                    "assets_required",
                    Res.string("m4399_ope_init_issue_assets_required_subject"),
                    Res.string("m4399_ope_init_issue_assets_required_desc"));
            if (isMasked(0b1000000)) {
                return issues.add(issue.addDetails(ASSET_NAMES));
            }

            List<String> missingAssets = ManifestInspector.getMissingAssets(ASSET_NAMES);
            // If no application context is available, getMissingAssets reports nothing, so this
            // check passes.
            if (missingAssets.size() > 0) {
                return issues.add(issue.addDetails(missingAssets));
            }
            return true;
        }
    }
}
