/*
 * Merges a downloaded patch into the installed package off the UI thread, then hands the merged
 * package to the system installer. The caller must pass the source package path first and the
 * patch path second to execute. doInBackground checks both files, prepares an empty output file
 * beside the patch and runs the xdelta3 merge through applyPatch. onPostExecute then either starts
 * installation or forwards the failure code and deletes the partial output. The optional progress
 * listener must be set before execution to receive any of this.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {
    UpgradeProgress<Void> progress;
    // 合并后生成的安装包路径
    private String destPath;

    public void setProgress(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            // Step 4 marks the start of the merge; onPostExecute reports step 5 once it succeeds.
            progress.onProgress(4L);
        }
    }

    // The xdelta3 merge; on a device it is native code, here the stand-in local.xdelta.XDelta3.
    @Keep
    public static int applyPatch(String patchPath, String sourcePath,
                                        String destPath) { return local.xdelta.XDelta3.applyPatch(patchPath, sourcePath, destPath); }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        String sourcePath = params[0];
        String patchPath = params[1];

        if (!(SdkFileIO.accessible(patchPath) && SdkFileIO
                .accessible(sourcePath))) {
            return new AlResult<>(1, false,
                    Res.string("m4399_ope_upd_error_file_access"));
        }

        // String.replace removes every ".patch" occurrence, so "/dl/game.apk.patch" becomes
        // "/dl/game.apk" next to the patch.
        destPath = patchPath.replace(".patch", "");

        // Any file left from an earlier run is removed first, so the merge always writes into a
        // freshly created empty file; failing to create it returns code 1.
        SdkFileIO.rm(destPath);
        if (!SdkFileIO.touchIfNeed(destPath)) {
            return new AlResult<>(1, false,
                    Res.string("m4399_ope_upd_error_merge_io"));
        }
        SdkFileIO.chmod(destPath);

        UpgradeManager.log.v("patchPath: {0}, sourcePath: {1}, destPath: {2}",
                patchPath, sourcePath, destPath);

        // A nonzero merge result is reported as code 2, kept apart from the code 1 used for file
        // access and I/O failures.
        if (applyPatch(patchPath, sourcePath, destPath) != 0) {
            return new AlResult<>(2, false,
                    Res.string("m4399_ope_upd_error_merge_xdelta3"));
        }

        return AlResult.OK;
    }

    @Override
    protected void onPostExecute(AlResult<Void> al) {
        if (progress != null) {
            if (al.success()) {
                progress.onProgress(5L);
                boolean installerLaunched = App
                        .install(new File(destPath));
                // A successful launch sends no onFinished from here; only a failed launch ends the
                // flow, with code 3.
                if (!installerLaunched)
                    progress.onFinished(3,
                            Res.getString(Res
                                    .string("m4399_ope_upd_error_launch_apk_installer")), null);
            } else {
                progress.onFinished(al.code(), al.message(), null);
                // destPath is still null when the access check failed, because it is assigned only
                // after that check.
                if (destPath != null) SdkFileIO.rm(destPath);
            }
        } else {
            UpgradeManager.log.v("Patch merge finished, bug progress listener is null");
        }
    }
}
