/*
 * Called when loading FFmpeg ends, and starts the record service for the watched activity whether
 * loading succeeded or not.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * Starts the recording once FFmpeg is loaded. Without FFmpeg the recording still starts, but is
 * no longer trimmed by the watcher's flow.
 */
class FfmpegLoadListener implements AlListener<Void> {
    private final LifecycleWatcher watcher;

    FfmpegLoadListener(LifecycleWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (!result.success()) {
            ActivityExt.toast(Res.string("m4399_record_msg_ffmpeg_unavailable"));
            // Cleared before startRecordService so the service starts without relying on FFmpeg,
            // while the toast tells the user.
            watcher.owner.ffmpegNeeded = false;
        }
        watcher.owner.startRecordService(watcher.watched);
    }
}
