/*
 * Holds the result of an upgrade check. The fields are protected and have no setters, so they are
 * filled from the same package or from a subclass. The getters only read them, and byte counts
 * come out as MB text with two decimals.
 */
package cn.m4399.operate;

import java.util.Locale;

/**
 * What an upgrade check found: code 200 with the new version, 10501 when up to date, any other code
 * on failure (message says why). Sizes from upgradeSize() and apkSize() are in MB.
 */
public class UpgradeInfo {
    protected int code;
    /**
     * The text fields start as empty strings, so their getters return "" until they are set.
     */
    protected String message = "";
    protected String versionName = "";
    protected int versionCode;
    protected long dateline;
    protected boolean compel;
    protected long apkSize;
    protected long patchSize;
    protected String upgradeMsg = "";
    /* A downloaded file ready to install (the APK or the patch), or null. */
    protected String preparedFile;

    public UpgradeInfo() {
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    /**
     * True whenever a file path is set, whether it points to the APK or the patch.
     */
    public boolean havePreparedFile() {
        return preparedFile != null;
    }

    public String apkVersionName() {
        return versionName;
    }

    public int apkVersionCode() {
        return versionCode;
    }

    /* Publication time, epoch milliseconds. */
    public long dateline() {
        return dateline;
    }

    public boolean isCompel() {
        return compel;
    }

    /* Size of what has to be downloaded (the patch when there is one), in MB. */
    public String upgradeSize() {
        // A patch size of 0 or less means there is no patch, so the APK size is used; for example,
        // patchSize 0 and apkSize 52428800 give "50.00".
        return mb(patchSize > 0 ? patchSize : apkSize);
    }

    public String apkSize() {
        return mb(apkSize);
    }

    public String upgradeMsg() {
        return upgradeMsg;
    }

    private static String mb(long bytes) {
        // Divides by 1024*1024 in float and formats with Locale.US, so the decimal separator is
        // always a dot; for example, 1572864 bytes gives "1.50".
        return String.format(Locale.US, "%.2f", bytes / 1048576f);
    }

    @Override
    public String toString() {
        // Shows the version as name-code and leaves out upgradeMsg and dateline.
        return "UpgradeInfo{code=" + code + ", message='" + message + "', version=" + versionName + "-" + versionCode
                + ", compel=" + compel + ", apkSize=" + apkSize + ", patchSize=" + patchSize
                + ", preparedFile=" + preparedFile + '}';
    }
}
