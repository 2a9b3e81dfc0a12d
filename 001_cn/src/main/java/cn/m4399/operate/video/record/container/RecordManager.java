package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.RecordSuspensionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The console of recording service, singleton.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordManager {
    // All states
    public static final int STATE_IDLE = -1;
    public static final int STATE_READY = 1;
    public static final int STATE_PENDING = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_BACKGROUND = 4;
    public static final int STATE_SAVING = 5;
    public static final int STATE_FINISHED = 6;

    /**
     * Eager singleton. Its handler is on the main looper, so every postDelayed action runs on the
     * UI thread.
     */
    private static final RecordManager INSTANCE = new RecordManager();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ActivityLifecycle lifecycleCallback;
    public final VideoStorage storage = new VideoStorage();
    /**
     * True means recordings are trimmed with FFmpeg. It decides whether the watcher loads FFmpeg
     * or starts the service directly, and whether stopRecordService does anything.
     */
    boolean ffmpegNeeded;

    // Idle until the first recording starts.
    int state = STATE_IDLE;

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    public void checkAndPublish(final Activity activity) {
        StorageChecker checker = new StorageChecker();
        checker.check(activity, storage.getDirectory(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) RecordPanel.show(activity);
            }
        });
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Whether the current device supports screen recording, which needs Android 5.0 or later.
     *
     * @return true if current device supports screen recording
     */
    public boolean isSupported() {
        return Device.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Enabling suspension before starting it.
     * <p>
     * Only works in {@link #STATE_PENDING} or {@link #STATE_SAVING}.
     *
     * @param activity  The activity for permission
     * @param useFFmpeg Need to trimming recordings
     * @param checkFirst Resets the state to pending first.
     */
    public void enableSuspension(final Activity activity, boolean useFFmpeg, boolean checkFirst) {
        if (!isSupported()) return;

        // Forcing pending makes the check below always pass.
        if (checkFirst) {
            state = STATE_PENDING;
        }
        if (state != STATE_PENDING && state != STATE_SAVING)
            return;

        ffmpegNeeded = useFFmpeg;
        new ItemInflater().attach(activity);
        // Registered only once. It is cleared only by stopRecording in the background state.
        if (lifecycleCallback == null)
            registerLifecycle(activity);
    }

    /**
     * Starts recording which runs in RecordService.
     * This function is from ActivityLifecycle.onResumed().
     *
     * @param activity The Activity on top
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void startRecordService(final Activity activity) {
        // Runs 10 ms later on the main thread: it toggles the suspension, then sends
        // ACTION_PREPARE.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                RecordSuspensionManager.getInstance().toggleSuspension(ffmpegNeeded);

                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra(RecordService.KEY_ACTION, RecordService.ACTION_PREPARE);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10);
    }

    /**
     * Stops the RecordService when recordings are trimmed with FFmpeg.
     */
    final void stopRecordService(Activity activity) {
        // Without FFmpeg the service is stopped through stopRecording instead.
        if (!ffmpegNeeded) return;

        Intent i = new Intent(activity, RecordService.class);
        i.putExtra(RecordService.KEY_ACTION, RecordService.ACTION_STOP);
        RecordService.startServiceCompat(activity, i);
    }

    /**
     * Saves the recording when it is in the background state.
     *
     * @param activity The activity in which to hover.
     */
    public void stopOnExit(Activity activity) {
        // Only the background state saves. The suspension is released in every case.
        if (state == STATE_BACKGROUND) {
            if (ffmpegNeeded) {
                finishRecording(activity, storage.getVideoPath(false));
                // The stop goes out 200 ms after finishRecording has sent its pause.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRecordService(activity);
                    }
                }, 200);
            } else {
                stopRecording(activity, false);
            }
            ActivityExt.toast(Res.string("m4399_record_suspension_interrupt_save"));
        }

        RecordSuspensionManager.getInstance().release();
    }

    public boolean isStorageAvailable() {
        return StorageStatus.isAvailable(false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startBackgroundService(Activity activity) {
        // Sends two commands in order: ACTION_START, then ACTION_PREPARE.
        RecordSuspensionManager.getInstance().toggleSuspension(true);

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.KEY_ACTION, RecordService.ACTION_START);
        RecordService.startServiceCompat(activity, intent);

        intent.putExtra(RecordService.KEY_ACTION, RecordService.ACTION_PREPARE);
        RecordService.startServiceCompat(activity, intent);
    }

    /**
     * Publishes a video.
     *
     * @param activity The Activity context to publish
     * @param filePath The video file to publish
     * @param callback Execute when published
     */
    public void publish(Activity activity, String filePath, AlListener<Void> callback) {
        PublishDialog.show(activity, filePath, callback);
    }

    /**
     * Deletes the designated video file of recordings.
     *
     * @param filePath the file path of a video to be deleted
     */
    public void deleteRecord(String filePath) {
        // Deletes the files and the record.
        storage.remove(storage.findRecord(filePath), true);
    }

    /**
     * User control stop (click and hover).
     * Stop RecordService and unregister the lifecycle callback.
     *
     * @param activity The activity to stop.
     * @param removeFile If it is true, remove the tmp file from storage.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording(final Activity activity, boolean removeFile) {
        if (removeFile) {
            SdkFileIO.rm(storage.getVideoPath(false));
        }

        // Outside the background state only the optional file removal happens.
        if (state == STATE_BACKGROUND) {
            if (lifecycleCallback != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                lifecycleCallback = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    /**
     * Ends the recording session, so a new one may start.
     */
    public void release() {
        markFinished();
    }

    /**
     * A user change ends the recording as leaving the activity does.
     */
    public void onUserChanged(Activity activity) {
        stopOnExit(activity);
    }

    /**
     * Marks this record finished.
     */
    public void markFinished() {
        state = STATE_FINISHED;
    }

    /**
     * Handles the files after recording.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void finishRecording(Activity activity, String filePath) {
        // The saving state is set first, so LifecycleWatcher stops the service when the activity
        // pauses.
        state = STATE_SAVING;
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.KEY_ACTION, RecordService.ACTION_PAUSE);
        RecordService.startServiceCompat(activity, intent);
        // The file is read 100 ms after the pause command.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                long duration;

                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(filePath);
                        String rawDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A missing or unparsable duration gives 0, and then nothing is reported or
                        // stored.
                        duration = Long.parseLong(rawDuration);
                    } finally {
                        retriever.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    duration = 0L;
                }

                if (duration > 0) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("duration", String.valueOf(duration));
                        // Event 74 carries the raw duration; event 75 below carries the kept one.
                        EventReporter.report(74, String.valueOf(object));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // E.g. with 60 s, maxMs is 60000. A 75000 ms file discards 15000 ms and keeps
                    // 60000.
                    long maxMs = RecordLimit.maxSeconds() * 1000L;
                    if (duration > maxMs) {
                        trimRecording(filePath, duration - maxMs, maxMs);
                    } else {
                        storage.updateRecord(filePath, 0);
                    }

                    try {
                        String recordDuration;
                        recordDuration = duration > maxMs ? String.valueOf(maxMs) : String.valueOf(duration);
                        object.put("duration", recordDuration);
                        EventReporter.report(75, String.valueOf(object));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 100);
    }

    public boolean canStart() {
        // Starting is allowed only on the configured main activity.
        if (SdkProvider.getInstance().getActivity() != SdkProvider.getInstance().getOptions().getMainActivity()) {
            ActivityExt.toast(Res.string("m4399_record_msg_current_not_support"));
        } else if (state == STATE_IDLE || state == STATE_FINISHED) {
            // STATE_IDLE is idle before first start; STATE_FINISHED is pending for next start.
            return true;
        } else {
            ActivityExt.toast(Res.string("m4399_record_msg_already_started"));
        }

        return false;
    }

    public void postDelayed(Runnable action, long delayMillis) {
        handler.postDelayed(action, delayMillis);
    }

    private void registerLifecycle(final Activity activity) {
        lifecycleCallback = new LifecycleWatcher(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    private void trimRecording(final String filePath, final long discarded, final long leftDuration) {
        final String output = storage.newOutputPath();

        // The trim runs 1 s later on the main handler and writes to a fresh output path.
        postDelayed(new TrimTask(this, filePath, discarded, leftDuration, output),
                1000);
    }
}
