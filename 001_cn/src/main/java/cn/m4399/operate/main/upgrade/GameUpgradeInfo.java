/*
 * Holds one upgrade check answer and derives from it what to download and where. Whether a patch
 * is used depends only on a non-empty patch URL. downloadUrl, downloadMd5, downloadSize and
 * downloadFile all switch together on that. The prepared file is set at parse time when the
 * download file's MD5 already matches, and is set again by the download step; install reads it
 * back. The fluent setters let a failed check carry its code and message in an otherwise empty
 * info.
 */
package cn.m4399.operate.main.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.security.Sign;

import java.io.File;

import org.json.JSONObject;

/**
 * The upgrade server's answer: how to upgrade (APK download with an optional patch, a WAP page or the
 * game box) and where the download goes. The file is kept in the download directory as
 * "<package>-<versionCode>.apk", a patch as the same name plus ".patch".
 */
public class GameUpgradeInfo extends UpgradeInfo {
    private static final String TYPE_APK = "apk";
    private static final String TYPE_WAP = "wap";
    private static final String TYPE_BOX = "box";

    /**
     * Empty defaults keep the getters non-null for an info built without parse, as a failed check
     * builds it.
     */
    private String type = "";
    private String apkUrl = "";
    private String apkMd5 = "";
    private String patchUrl = "";
    private String patchMd5 = "";
    private String wapUrl = "";
    private String gameBoxUpgrade = "";
    private boolean gameBoxButton;
    /* The installed APK, the source a patch applies to. */
    String sourceApk;
    /**
     * Set only by parse; an info built any other way has no download path.
     */
    private String apkFile;

    public GameUpgradeInfo() {
    }

    /**
     * Returns this so a failed check can build an info with its code and message in one
     * expression.
     */
    public GameUpgradeInfo setCode(int code) {
        this.code = code;
        return this;
    }

    public GameUpgradeInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Reads the "result" object of a check answer; a file already downloaded with the right MD5
     * counts as prepared.
     */
    static GameUpgradeInfo parse(JSONObject result, String sourceApk, String downloadDir, String packageName) {
        GameUpgradeInfo info = new GameUpgradeInfo();
        info.versionCode = result.optInt("version_code");
        info.versionName = result.optString("version_name");
        info.dateline = result.optLong("dateline");
        info.compel = result.optBoolean("compel");
        info.upgradeMsg = result.optString("upgrade_msg");
        // A missing type counts as an APK upgrade.
        info.type = result.optString("type", TYPE_APK);
        info.apkUrl = result.optString("apk_url");
        info.apkMd5 = result.optString("apk_md5");
        info.apkSize = result.optLong("apk_size");
        info.patchUrl = result.optString("patch_url");
        info.patchMd5 = result.optString("patch_md5");
        info.patchSize = result.optLong("patch_size");
        info.wapUrl = result.optString("wap_url");
        info.gameBoxUpgrade = result.optString("box_upgrade");
        info.gameBoxButton = result.optBoolean("box_button");
        info.sourceApk = sourceApk;
        // Example: package com.game and version_code 12 in download dir /d give
        // /d/com.game-12.apk.
        info.apkFile = new File(downloadDir, packageName + "-" + info.versionCode + ".apk").getAbsolutePath();
        // Must run after apkFile is set, since downloadFile builds on it; when a patch URL exists,
        // the .patch file is compared against the patch MD5 instead.
        if (Sign.equalMd5(info.downloadFile(), info.downloadMd5())) {
            info.preparedFile = info.downloadFile();
        }
        return info;
    }

    public String apkUrl() {
        return apkUrl;
    }

    public String patchUrl() {
        return patchUrl;
    }

    public String wapUrl() {
        return wapUrl;
    }

    public String gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    public boolean gameBoxButtonVisibility() {
        return gameBoxButton;
    }

    /**
     * An apk type counts only with a non-empty APK URL.
     */
    public boolean isApkUpgrade() {
        return TYPE_APK.equals(type) && !TextUtils.isEmpty(apkUrl);
    }

    public boolean isWapUpgrade() {
        return TYPE_WAP.equals(type);
    }

    public boolean isBoxUpgrade() {
        return TYPE_BOX.equals(type);
    }

    public long apkSizeByte() {
        return apkSize;
    }

    /**
     * Any non-empty patch URL switches every download getter below to the patch values.
     */
    boolean isPatch() {
        return !TextUtils.isEmpty(patchUrl);
    }

    String downloadUrl() {
        return isPatch() ? patchUrl : apkUrl;
    }

    String downloadMd5() {
        return isPatch() ? patchMd5 : apkMd5;
    }

    long downloadSize() {
        return isPatch() ? patchSize : apkSize;
    }

    /**
     * Example: apkFile /d/g-12.apk gives /d/g-12.apk.patch for a patch.
     */
    String downloadFile() {
        return isPatch() ? apkFile + ".patch" : apkFile;
    }

    String preparedFile() {
        return preparedFile;
    }

    void prepared(String file) {
        preparedFile = file;
    }
}
