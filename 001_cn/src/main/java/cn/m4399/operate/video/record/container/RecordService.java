/*
 * Android service that owns the screen recording: a MediaProjection, a ScreenRecorder writing to a
 * path from RecordManager's storage, and a single-thread executor. Callers send commands through
 * startServiceCompat with KEY_ACTION. START builds the recorder from the consent passed by
 * startFromPermission. PREPARE runs a storage check through CheckListener. PAUSE detaches the
 * display and stops the MediaRecorder, and STOP releases everything and stops the service.
 * onDestroy registers the output file, shows a storage dialog when storageLow is set, and returns
 * RecordManager's state to pending unless it is finished.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.sus.RecordSuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    /**
     * Intent extra that carries an ACTION_ code. A missing extra reads as -1 and matches no
     * action.
     */
    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    static final int ACTION_START = 1;
    static final int ACTION_PREPARE = 2;
    static final int ACTION_PAUSE = 3;
    static final int ACTION_STOP = 4;
    private static final String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private static final String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";
    /**
     * Static, so the id picked in ensureForeground is the one onDestroy cancels. It is replaced
     * whenever a new notification is built.
     */
    private static int notificationId;

    /**
     * Null until START builds it, and null again after STOP or onDestroy releases it.
     */
    ScreenRecorder recorder;

    private NotificationManager notificationManager;
    private MediaProjection mediaProjection;
    /**
     * Created on each START and shut down by PAUSE, STOP and onDestroy when a recorder exists.
     */
    ScheduledThreadPoolExecutor executor;

    /**
     * Set once PAUSE has stopped the MediaRecorder. STOP then releases the display and the
     * MediaRecorder one by one instead of calling recorder.release().
     */
    boolean paused;
    /**
     * Read in onDestroy to decide whether the insufficient-storage dialog is shown after teardown.
     */
    boolean storageLow;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra(KEY_ACTION, -1);
            if (action == ACTION_START) {
                // Start recording after permission obtained.
                boolean started = startRecording(intent);
                // The executor is created whatever startRecording returned. The state moves to
                // RECORDING only when the recorder was built.
                executor = new ScheduledThreadPoolExecutor(1);
                if (started)
                    manager().state = RecordManager.STATE_RECORDING;
            } else if (action == ACTION_PREPARE) {
                // Check the storage before recording.
                final StorageChecker checker = new StorageChecker();
                // The check runs against the SDK's current activity. CheckListener gets this
                // service and the checker to act on the outcome.
                checker.check(SdkProvider.getInstance().getActivity(), manager().storage.getDirectory(), new CheckListener(this, checker));
            } else if (action == ACTION_PAUSE) {
                // Pause recording.
                try {
                    // Detaching the surface first stops frames reaching the encoder. Any failure
                    // leaves paused false, so a later STOP falls back to recorder.release().
                    recorder.virtualDisplay.setSurface(null);
                    recorder.mediaRecorder.stop();
                    paused = true;
                    executor.shutdownNow();
                } catch (Exception e) {
                    paused = false;
                    e.printStackTrace();
                }
            } else if (action == ACTION_STOP) {
                // Stop recording.
                if (recorder != null) {
                    // After a pause the MediaRecorder is already stopped, so its parts are
                    // released directly.
                    if (paused) {
                        recorder.virtualDisplay.release();
                        recorder.mediaRecorder.release();
                    }
                    else {
                        recorder.release();
                    }

                    recorder = null;

                    // The projection is stopped here only when a recorder existed (else onDestroy
                    // stops it). stopSelf runs in any case.
                    mediaProjection.stop();
                    mediaProjection = null;

                    executor.shutdownNow();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            // The path is kept before release so the file can still be registered afterwards.
            final String path = recorder.outputPath;
            recorder.release();
            recorder = null;

            mediaProjection.stop();
            mediaProjection = null;

            executor.shutdownNow();

            // Registers the recorded file with storage only if it is accessible on disk.
            if (SdkFileIO.accessible(path))
                manager().storage.updateRecord(path, 0);
            if (storageLow) {
                manager().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecordSuspensionManager.getInstance().release();
                        // Shows 0 free space when the file did not become a record, otherwise the
                        // storage's available space. The panel and dialog work is posted 400 ms
                        // later on the main handler.
                        long restSpace = manager().storage.findRecord(path) == null ? 0L :
                                manager().storage.getSpaceInfo().getAvailable();
                        String highlight = "<font color='#27c089'>" + manager().storage.formatSize(restSpace) + "</font>";
                        showStorageDialog(SdkProvider.getInstance().getActivity(),
                                getString(Res.string("m4399_record_insufficient_storage_space_content"), highlight));
                    }
                }, 400);
            }
        } else if (mediaProjection != null) {
            // No recorder (its setup failed): the projection is stopped all the same.
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }

        // Any end but an explicit finish leaves RecordManager pending, the state enableSuspension
        // accepts; a SAVING state is also turned into PENDING here.
        if (manager().state != RecordManager.STATE_FINISHED)
            manager().state = RecordManager.STATE_PENDING;
    }

    @Nullable
    private MediaProjection obtainProjection(Intent intent) {
        // Built once per service instance and then reused. A missing result code defaults to
        // RESULT_OK.
        if (mediaProjection == null) {
            Intent permissionData = intent.getParcelableExtra(KEY_PERMISSION_DATA);
            int permissionCode = intent.getIntExtra(KEY_PERMISSION_CODE, Activity.RESULT_OK);

            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            mediaProjection = manager.getMediaProjection(permissionCode, permissionData);
        }

        return mediaProjection;
    }

    /**
     * Wraps the screen-capture consent from PermissionFragment in a START command.
     */
    static void startFromPermission(Activity activity, int resultCode, Intent data) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(KEY_PERMISSION_CODE, resultCode);
        intent.putExtra(KEY_PERMISSION_DATA, data);
        intent.putExtra(RecordService.KEY_ACTION, RecordService.ACTION_START);

        startServiceCompat(activity, intent);
    }

    static void startServiceCompat(Context context, Intent intent) {
        // From Q on, the intent goes through startForegroundService; earlier releases use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    private void ensureForeground() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The title falls back to a string resource when the app label can't be read.
            CharSequence name = getString(Res.string("m4399_record_ntf_title_fallback"));
            try {
                name = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignore) {
            }
            // nextInt(8999) gives 0..8998, so the id falls in 4399..13397.
            notificationId = new Random().nextInt(9000 - 1) + 4399;
            Notification notification = null;

            // The same number doubles as the channel id on O and later.
            String channelId = String.valueOf(notificationId);
            // A channel is created only on O+, where notifications need one; before O the
            // notification is built without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this, channelId)
                        .setSmallIcon(Res.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(name)
                        .setContentText(getString(Res.string("m4399_record_ntf_content")))
                        .build();
                final NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            } else {
                notification = new Notification.Builder(this)
                        .setSmallIcon(Res.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(name)
                        .setContentText(getString(Res.string("m4399_record_ntf_content")))
                        .build();
            }
            // The null check above means repeated START commands keep the first notification.
            startForeground(notificationId, notification);
        }
    }

    private boolean startRecording(Intent intent) {
        boolean prepared = false;
        // Foreground status is set before the projection is obtained or the recorder is built.
        ensureForeground();

        MediaProjection projection = obtainProjection(intent);
        if (projection != null) {
            try {
                // The output goes to storage.getVideoPath(true). Any setup exception stops the
                // service and the method reports false.
                recorder = new ScreenRecorder(getApplicationContext())
                        .setOutputPath(manager().storage.getVideoPath(true))
                        .setProjection(projection);

                // Recording errors only show a toast and log the what and extra codes; no state is
                // changed here.
                recorder.mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        ActivityExt.toast(Res.string("m4399_record_msg_error_recording"));
                        // Print a full message to debug.
                        Logger2.logger.e(Res.getString(Res.string("m4399_record_msg_cap_error_recording"),
                                new Object[]{what, extra}));
                    }
                });
                prepared = true;
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
            }
        }

        return prepared;
    }

    private void checkStorage(StorageChecker checker, @NonNull AlListener<Void> cb) {
        // Turns the space check into AlResult.OK or AlResult.BAD for the callback.
        if (checker.hasEnoughSpace(manager().storage.getDirectory())) {
            cb.onFinished(AlResult.OK);
        } else {
            cb.onFinished(AlResult.BAD);
        }
    }

    private void showStorageDialog(@NonNull final Activity activity, final String content) {
        // The dialog is not cancelable, and both the continue button and the close icon only
        // dismiss it.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_insufficient_storage_space_dialog"))
                .cancelable(false)
                .positiveButton(Res.string("m4399_record_insufficient_storage_space_positive_continue"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ActionDialog dialog = new ActionDialog(activity, builder) {
            @Override
            protected void initViews() {
                // The content is parsed as HTML so the highlighted free-space figure built in
                // onDestroy keeps its font colour.
                setText(Res.id("m4399_record_id_check_content"), Html.fromHtml(content));
                setText(Res.id("m4399_record_id_check_tip"), Res.string("m4399_record_insufficient_storage_space_tip"));

                setOnClick(Res.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        };
        dialog.show();
    }

    /**
     * Shortcut to the RecordManager singleton, whose state and storage this service reads and
     * updates.
     */
    final RecordManager manager() {
        return RecordManager.getInstance();
    }
}
