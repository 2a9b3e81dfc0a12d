/*
 * Builds a dialog from the progress layout with cancelable false, so back presses and outside
 * touches leave it up. On first show, initViews writes the string resource given to the
 * constructor into the message view.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.Res;

/**
 * A spinner with a message, shown while a request runs; the caller dismisses it.
 */
public class ProgressDialog extends AbsDialog {
    private final int msgRes;

    public ProgressDialog(Activity activity, int msgRes) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_support_dialog_progress")).cancelable(false));
        this.msgRes = msgRes;
    }

    public static ProgressDialog show(Activity activity, int msgRes) {
        ProgressDialog dialog = new ProgressDialog(activity, msgRes);
        dialog.show();
        return dialog;
    }

    @Override
    protected void initViews() {
        setText(Res.id("m4399_component_stub_msg_view"), msgRes);
    }
}
