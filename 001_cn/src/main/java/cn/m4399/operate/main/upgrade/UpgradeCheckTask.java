/*
 * Checks for an upgrade of the running package off the UI thread. onPreExecute signals onStart.
 * doInBackground then finds the installed package, hashes it with MD5, picks a download directory
 * and delegates to UpgradeChecker.check. onPostExecute passes that result's code, message and data
 * to onFinished. The listener is dereferenced without a null check, so the constructor must
 * receive a non-null one.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.security.Sign;

import java.io.File;

class UpgradeCheckTask extends AsyncTask<Void, Void, AlResult<GameUpgradeInfo>> {

    private final UpgradeProgress<UpgradeInfo> progress;

    UpgradeCheckTask(UpgradeProgress<UpgradeInfo> progress) {
        this.progress = progress;
    }

    private String getApkPath() {
        ApplicationInfo appInfo = App.applicationInfo();
        return appInfo != null ? appInfo.sourceDir : null;
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    protected AlResult<GameUpgradeInfo> doInBackground(Void... params) {
        String apkPath = getApkPath();
        // Without the installed package path there is nothing to hash or patch against, so the
        // check ends early with code 3.
        if (apkPath == null) {
            return new AlResult<>(3, false,
                    Res.string("m4399_ope_upd_check_source_error"));
        }

        String downloadPath = chooseDownloadDir(apkPath);
        return UpgradeChecker.check(apkPath, Sign
                .md5(new File(apkPath)), downloadPath);
    }

    @Override
    protected void onPostExecute(AlResult<GameUpgradeInfo> al) {
        progress.onFinished(al.code(), al.message(), al.data());
    }

    // 外部存储空间足够（安装包大小的 1.5 倍）时使用外部存储，否则使用内部缓存目录
    private String chooseDownloadDir(String apkPath) {
        final String sdkProgramDir = AlContext.options().sdkProgramName;
        Context context = AlContext.appContext();

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null && externalDir.exists()) {
                StatFs statFs = new StatFs(externalDir.getPath());

                // Sizes are reduced to megabytes by shifts. The block count and the block size are
                // each divided by 1024 before multiplying, so 2,097,152 free blocks of 4096 bytes
                // give 2048 * 4 = 8192 MB. A block size under 1024 bytes gives 0 and falls through
                // to the cache directory.
                long apkSizeMB = new File(apkPath).length() >> 20;
                int availableBlocks = statFs.getAvailableBlocks() >> 10;
                long freeMB = statFs.getBlockSize() >> 10;
                freeMB = availableBlocks * freeMB;

                // A 100 MB package needs more than 150 MB free; with 8192 MB free, the external
                // files directory is chosen.
                if (freeMB > apkSizeMB * 1.5) {
                    return externalDir.getAbsolutePath() + File.separator
                            + sdkProgramDir;
                }
            }
        }

        // Only this fallback directory is created and permission-adjusted here; the external path
        // is returned without creating it.
        String internalDir = context.getCacheDir().getAbsolutePath()
                + File.separator + sdkProgramDir;
        SdkFileIO.mkdirs(internalDir);
        SdkFileIO.chmod(internalDir);
        return internalDir;
    }
}
