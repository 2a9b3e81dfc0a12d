/*
 * Checks free space before a recording: hasEnoughSpace creates the folder when needed and compares
 * the space available to the app with 100 MB, and check turns that into OK, or into a low-storage
 * toast plus BAD.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.StatFs;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

/**
 * Checks that the folder the videos go to has room for a recording.
 */
public class StorageChecker {
    /**
     * Free space a recording needs: about 10 minutes of screen video.
     */
    static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    /**
     * OK when there is room; otherwise a toast and BAD.
     */
    public void check(Activity activity, String dir, AlListener<Void> listener) {
        if (hasEnoughSpace(dir)) {
            listener.onFinished(AlResult.OK);
        } else {
            ActivityExt.toast(Res.string("m4399_record_msg_storage_low"));
            listener.onFinished(AlResult.BAD);
        }
    }

    public boolean hasEnoughSpace(String dir) {
        // StatFs needs a path that exists, so the folder is created before it is read.
        SdkFileIO.mkdirsIfNeed(dir);
        // Example: 150 MB available passes and 99 MB fails; getAvailableBytes counts only the
        // blocks the app can use.
        return new StatFs(dir).getAvailableBytes() >= MIN_FREE_BYTES;
    }
}
