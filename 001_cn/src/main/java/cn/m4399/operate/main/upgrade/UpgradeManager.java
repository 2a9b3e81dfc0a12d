/*
 * Entry points for the game's upgrade, used in the order check, download, install. check wraps
 * UpgradeCheckTask and stores the resulting info in lastChecked, which later callers read.
 * startGameUpgrade writes to the info's download file and marks it prepared on success.
 * upgradeInGame then reads that prepared file and picks merge or installer by its suffix.
 * lastChecked is shared by all callers and replaced on every check.
 */
package cn.m4399.operate.main.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.TaskDownload;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

/**
 * The game's own upgrade: check (UpgradeCheckTask), download (TaskDownload, resumable and checked
 * by MD5) and install (TaskMerge for a patch, else the installer for the APK). The info of the last
 * check is kept, so callers holding no info (the ANE's doDownload) go on with it.
 */
public class UpgradeManager {
    public static final JULLogger log = JUL.getLogger("Upgrade");
    /**
     * Replaced on every finished check, failed ones included; null only before the first check.
     */
    private static GameUpgradeInfo lastChecked;

    /**
     * Always hands a non-null info to the progress: a failed check gives one carrying its code and
     * message.
     */
    public static void check(final UpgradeProgress<UpgradeInfo> progress) {
        new UpgradeCheckTask(new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onStart() {
                // Forwarded unchanged; only onFinished is wrapped, to record the info.
                progress.onStart();
            }

            @Override
            public void onFinished(int code, String message, UpgradeInfo info) {
                // A result that is no GameUpgradeInfo (null or another type) is replaced by an
                // empty one with the code and message, so lastChecked is never null after a check.
                lastChecked = info instanceof GameUpgradeInfo ? (GameUpgradeInfo) info
                        : new GameUpgradeInfo().setCode(code).setMessage(message);
                progress.onFinished(code, message, lastChecked);
            }
        }).execute();
    }

    /* The SDK's own check (OperateConfig.setCheckEnable(true)): a newer version shows its upgrade dialog. */
    public static void autoCheck() {
        check(new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onFinished(int code, String message, UpgradeInfo info) {
                // Only code 200 shows the dialog; the cast holds because check always passes a
                // GameUpgradeInfo.
                if (code == UpgradeChecker.CODE_NEED_UPGRADE) UpgradeDialogs.show((GameUpgradeInfo) info, null);
            }
        });
    }

    /* The info the last check returned; an empty one when there was no check yet. */
    public static UpgradeInfo lastChecked() {
        return lastChecked != null ? lastChecked : new GameUpgradeInfo();
    }

    /**
     * Downloads the new APK (or the patch when the server gave one) into the download directory.
     * The progress gets onStart, onProgress(position, total) and onFinished with TaskDownload's code
     * (0, or -1 when the file was already complete). On success the file is the info's prepared
     * file.
     */
    public static void startGameUpgrade(final GameUpgradeInfo info, final UpgradeProgress<Void> p) {
        // With neither a patch URL nor an APK URL, it fails at once with TaskDownload.FAILED and
        // starts no task.
        if (TextUtils.isEmpty(info.downloadUrl())) {
            p.onFinished(TaskDownload.FAILED, Res.getString(Res.string("m4399_ope_upd_error_nothing_to_download")), null);
            return;
        }
        final String file = info.downloadFile();
        // The download directory may not exist yet on first use.
        SdkFileIO.mkdirsIfNeed(new File(file).getParentFile());
        new TaskDownload(new AlProgress<Void>() {
            @Override
            public void onStart() {
                p.onStart();
            }

            @Override
            public void onProgress(long cur, long total) {
                p.onProgress(cur, total);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                // A failed file shorter than downloadSize is kept so the next try can resume it;
                // e.g. 3 of 10 MB stays on disk, while 10 of 10 MB is removed below.
                if (result.success()) {
                    // The info now points at the verified file, which upgradeInGame installs.
                    info.prepared(file);
                } else if (new File(file).length() >= info.downloadSize()) {
                    // Complete but wrong (MD5): dropped, or the next download would take it as done.
                    SdkFileIO.rm(file);
                }
                log.v("Download {0}: {1}, {2}", file, result.code(), result.message());
                p.onFinished(result.code(), result.message(), null);
            }
        }).execute(info.downloadUrl(), file, info.downloadMd5());
    }

    /**
     * Installs the prepared file: a patch is merged into the installed APK first (TaskMerge), an
     * APK goes to the installer at once. The progress gets the stage 4 (merging) and 5 (installer
     * started), and onFinished only on failure.
     */
    public static void upgradeInGame(GameUpgradeInfo info, UpgradeProgress<Void> p) {
        String file = info.preparedFile();
        // The .patch suffix alone picks the merge path; the merge takes the installed APK from
        // sourceApk as its base and reports through the same progress.
        if (file != null && file.endsWith(".patch")) {
            TaskMerge merge = new TaskMerge();
            merge.setProgress(p);
            merge.execute(info.sourceApk, file);
        } else if (file != null && App.install(file)) {
            p.onProgress(5L);
        } else {
            p.onFinished(3, Res.getString(Res.string("m4399_ope_upd_error_launch_apk_installer")), null);
        }
    }
}
