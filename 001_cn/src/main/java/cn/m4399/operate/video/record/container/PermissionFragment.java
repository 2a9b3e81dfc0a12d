/*
 * Headless fragment that gets microphone permission and then the system screen-capture consent,
 * and hands the capture result to RecordService. onCreate runs the check. With audio permission it
 * launches the capture intent, otherwise it requests the permission. The permission result starts
 * capture, shows a settings dialog when the user has blocked further prompts, or finishes the host
 * and reopens RecordPanel. onActivityResult handles both the capture result and the return from
 * app settings, and finishes the host unless the settings dialog is offered again.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.sus.RecordSuspensionManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PermissionFragment extends AbsFragment {
    /**
     * Request codes that tell apart the permission, capture and settings callbacks.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_CAPTURE = 2;
    private static final int REQUEST_SETTINGS = 3;

    /**
     * The settings dialog indexes this by item position, so it needs an entry for each item the
     * dialog binds.
     */
    private final String[] PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};

    /**
     * Delay in ms before RecordPanel reopens after a non-OK result. It is 0 until the settings
     * dialog has been shown, then 50.
     */
    private int retryDelay = 0;
    /**
     * Last value from updateDeniedState: true when the system would not show a rationale for the
     * microphone permission.
     */
    private boolean permanentlyDenied;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // There is no view, since the fragment only drives the permission and capture flows;
        // getLayoutId returns 0 and initView is empty.
        return null;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected int getLayoutId() {
        return 0;
    }


    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() == null) return;
        // On a ROTATION_270 display the finish uses the left slide-in/slide-out animation pair;
        // other rotations keep what the superclass did.
        if (getActivity().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_270) {
            getActivity().overridePendingTransition(Res.anim("m4399_ope_support_slide_in_left"),
                    Res.anim("m4399_ope_support_slide_out_left"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if (activity == null) return;

        // Back from app settings still without the permission: the dialog is offered again and the
        // host stays open.
        if (requestCode == REQUEST_SETTINGS &&
                ActivityCompat.checkSelfPermission(getActivity(), PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            showSettingsDialog(activity);
            return;
        }

        // Only a granted capture starts the service. A cancelled capture, or a return from
        // settings with permission, reopens the panel unless the floating suspension is already
        // showing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAPTURE) {
            RecordService.startFromPermission(activity, resultCode, data);
        } else if (!RecordSuspensionManager.getInstance().isSuspensionShowing()){
            // Posted on RecordManager's main-thread handler so the panel opens on the SDK's
            // current activity after this host finishes.
            RecordManager.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecordPanel.show(SdkProvider.getInstance().getActivity());
                }
            }, retryDelay);
        }
        activity.finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission flow starts right away on creation, because there is no view to wait for.
        checkAndRequest(getActivity());
    }

    private void checkAndRequest(Activity activity) {
        if (!AlChecker.isActivityValid(activity))
            return;

        if (hasRecordPermission(activity)) {
            startCapture(activity);
        } else {
            requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
        }
        // Runs after the request is issued. Before any request the rationale call returns false,
        // so on a first run permanentlyDenied becomes true.
        updateDeniedState(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) return;

        final Activity activity = getActivity();
        if (activity == null) return;

        // Granted only when there is at least one result and all of them are granted.
        boolean granted = false;
        // Example: an empty grantResults leaves granted false; [GRANTED] sets it true; [GRANTED,
        // DENIED] ends false at the break.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
            granted = true;
        }

        // Capture needs both the result and a fresh check. The settings branch needs the flag from
        // before this request and a refreshed one now. Example: a first plain denial gives true
        // then false, so the panel reopens instead. A "don't ask again" denial gives false from
        // the rationale call, so the dialog shows.
        if (granted && hasRecordPermission(activity)) {
            startCapture(activity);
            return;
        } else if (permanentlyDenied && updateDeniedState(activity)) {
            showSettingsDialog(activity);
            return;
        }
        // Any other outcome closes the host and returns to the recording panel.
        activity.finish();
        RecordPanel.show(SdkProvider.getInstance().getActivity());
    }

    private void startCapture(Activity activity) {
        // The consent screen's answer comes back to onActivityResult under REQUEST_CAPTURE.
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    private boolean hasRecordPermission(Activity activity) {
        boolean canRecordSound = true;
        try {
            // From M on the runtime permission state is read, except on one device brand where, as
            // on older releases, the microphone is probed directly.
            if (Device.SDK_INT >= Build.VERSION_CODES.M && !Build.BRAND.equalsIgnoreCase("blackshark")) {
                canRecordSound = PackageManager.PERMISSION_GRANTED ==
                        ActivityCompat.checkSelfPermission(activity, PERMISSIONS[0]);
            } else {
                // Try a real AudioRecord to find out whether recording is allowed.
                int bufferSize = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // The probe uses 44100 Hz, stereo, 16-bit PCM with the minimum buffer. If
                // startRecording fails, the state is not RECORDSTATE_RECORDING and the result is
                // false.
                AudioRecord audioRecorder = new AudioRecord (MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                int recordingState = 0;
                try {
                    audioRecorder.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recordingState = audioRecorder.getRecordingState();
                canRecordSound = recordingState == AudioRecord.RECORDSTATE_RECORDING;
                // Stopped (only if it records: stop throws on a recorder that never initialized)
                // and released so the microphone is not left held.
                if (canRecordSound) audioRecorder.stop();
                audioRecorder.release();
            }
        } catch (Exception e) {
            // Any failure, including building the recorder, counts as no permission.
            e.printStackTrace();
            canRecordSound = false;
        }
        return canRecordSound;
    }

    private boolean updateDeniedState(Activity activity) {
        // Assigns and returns in one step, so the flag is both stored and usable inside a
        // condition.
        return permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0]);
    }

    private void showSettingsDialog(final Activity activity) {
        // Rechecks first, so a permission granted in the meantime goes straight to capture with no
        // dialog.
        if (hasRecordPermission(activity)) {
            startCapture(activity);
        } else {
            ActionDialog dialog = new ActionDialog(activity,
                    new AbsDialog.Builder()
                            .title(Res.string("m4399_record_permission_open_title"))
                            .width(Res.dimen("m4399_ope_dialog_width_304"))
                            .layout(Res.layout("m4399_record_permission_set_dialog"))) {
                @Override
                protected void initViews() {
                    // Records that the settings path was taken, so a later panel reopen in
                    // onActivityResult waits 50 ms.
                    retryDelay = 50;
                    LinearLayout group = (LinearLayout) findViewById(Res.id("m4399_record_permission_item"));
                    // Binds each ItemInflater.ITEMS entry but the last, pairing entry i with
                    // PERMISSIONS[i]. Tapping a row closes the dialog and opens this app's system
                    // settings page, whose return arrives as REQUEST_SETTINGS.
                    for (int i = 0; i < ItemInflater.ITEMS.length - 1; i++) {
                        bindPermissionItem(group, ItemInflater.ITEMS[i], PERMISSIONS[i], new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();

                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));

                                PermissionFragment.this.startActivityForResult(intent, REQUEST_SETTINGS);
                            }
                        });
                    }

                    setVisible(Res.id("m4399_record_set_margin"), true);

                    // Closing the dialog gives up: the host finishes and the recording panel shows
                    // again.
                    setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            activity.finish();
                            RecordPanel.show(SdkProvider.getInstance().getActivity());
                        }
                    });
                }
            };
            dialog.show();
        }
    }

    private void bindPermissionItem(LinearLayout container, int[] data, String tag,
                                    View.OnClickListener listener) {
        // Inflates one row into the container and tags its switch icon with the permission name.
        // The icon shows the on or off drawable from a live permission check, which may run the
        // microphone probe.
        ItemInflater inflater = new ItemInflater();
        View item = inflater.inflate(container, data, true);
        item.setOnClickListener(listener);

        ImageView imageView = item.findViewById(Res.id("m4399_record_id_micro_switch"));
        imageView.setVisibility(View.VISIBLE);
        imageView.setTag(tag);
        imageView.setBackgroundResource(hasRecordPermission(getActivity()) ?
                Res.drawable("m4399_record_set_voice_switch_on") :
                Res.drawable("m4399_record_sett_voice_switch_off"));
    }
}
