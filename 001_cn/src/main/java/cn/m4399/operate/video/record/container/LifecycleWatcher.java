/*
 * Acts on app-wide activity pause and resume events for a RecordManager, whose state field decides
 * what happens. On pause it stops the service and releases the suspension while saving, or saves
 * and stops while in the background. On resume of the watched activity while recording, it either
 * loads FFmpeg through an FfmpegLoadListener or starts the record service directly.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.video.record.sus.RecordSuspensionManager;

/*package*/ class LifecycleWatcher extends ActivityLifecycle {
    final RecordManager owner;
    final Activity watched;
    /**
     * Set on the first qualifying resume, so the FFmpeg load runs at most once per watcher even if
     * the activity resumes again.
     */
    boolean ffmpegStarted;

    LifecycleWatcher(RecordManager owner, Activity watched) {
        this.owner = owner;
        this.watched = watched;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (owner.state == RecordManager.STATE_SAVING) {
            owner.stopRecordService(activity);
            RecordSuspensionManager.getInstance().release();
        }

        if (owner.state == RecordManager.STATE_BACKGROUND) {
            // Save the recording when leaving in the background state.
            owner.stopOnExit(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (owner.state == RecordManager.STATE_RECORDING &&
                activity.equals(watched)) {
            if (owner.ffmpegNeeded) {
                if (ffmpegStarted) return;

                ffmpegStarted = true;
                FfmpegDynamicLoadHelper helper = new FfmpegDynamicLoadHelper(watched);
                helper.load(new FfmpegLoadListener(this));
            } else {
                owner.startRecordService(watched);
            }
        }
    }
}
