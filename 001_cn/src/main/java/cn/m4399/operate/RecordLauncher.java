/*
 * Packs the record's MP4 path and the record id into a Bundle, then starts OperateActivity hosting
 * MyVideoFragment with those arguments so the video list can select that record.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

/**
 * Opens the recorded videos, with the given record (the latest, may be null) selected.
 */
public class RecordLauncher {
    public static final String KEY_RECORD_PATH = "RecordLauncher.KEY_RECORD_PATH";
    public static final String KEY_RECORD_ID = "RecordLauncher.KEY_RECORD_ID";

    /**
     * A null record still opens the list; the path key is then stored with a null value, and
     * recordId is passed on as given.
     */
    public static void launch(Activity activity, VideoRecord record, String recordId) {
        Bundle args = new Bundle();
        args.putString(KEY_RECORD_PATH, record == null ? null : record.mp4);
        args.putString(KEY_RECORD_ID, recordId);
        AbsActivity.Launcher(activity, OperateActivity.class).fragment(MyVideoFragment.class).args(args).start();
    }
}
