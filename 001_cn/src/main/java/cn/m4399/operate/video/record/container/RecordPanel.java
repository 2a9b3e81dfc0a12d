/*
 * Shows a dialog whose buttons drive RecordManager. Two start buttons differ only in the FFmpeg
 * flag, a third button opens the newest record, and a fourth closes the dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import cn.m4399.operate.RecordLauncher;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * The record panel: start a recording (plain, or kept to its last part and trimmed with FFmpeg),
 * or open the recorded videos.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordPanel extends ActionDialog {

    /**
     * Private; callers go through show(activity).
     */
    private RecordPanel(Activity activity) {
        super(activity, new AbsDialog.Builder()
                .title(Res.string("m4399_record_panel_title"))
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .layout(Res.layout("m4399_record_panel")));
    }

    public static void show(Activity activity) {
        new RecordPanel(activity).show();
    }

    @Override
    protected void initViews() {
        // Fetched once when the views are set up, and shared by every listener below.
        final RecordManager manager = RecordManager.getInstance();
        setClickListener(Res.id("m4399_record_id_panel_start"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(manager, false);
            }
        });
        setClickListener(Res.id("m4399_record_id_panel_highlight"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(manager, true);
            }
        });
        setClickListener(Res.id("m4399_record_id_panel_videos"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Dismisses first, then hands the owner activity the storage's latest record and
                // its id.
                RecordLauncher.launch(getOwnerActivity(), manager.storage.latestRecord(false),
                        manager.storage.latestRecordId());
            }
        });
        setClickListener(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void start(RecordManager manager, boolean useFFmpeg) {
        // When the manager refuses to start, the panel stays open and nothing else happens.
        if (manager.canStart()) {
            dismiss();
            // The last argument is always true from this panel, and useFFmpeg is true only for the
            // highlight button.
            manager.enableSuspension(getOwnerActivity(), useFFmpeg, true);
        }
    }
}
