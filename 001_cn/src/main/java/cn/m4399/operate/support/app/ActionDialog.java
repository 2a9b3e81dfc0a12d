/*
 * setContentView is called from AbsDialog.onCreate, so the frame, the title visibility and the
 * buttons are all built when the dialog is first shown. The builder's layout goes inside a shared
 * action frame. Each button is inflated from its own stub only when the builder holds text for it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * A dialog framed with a title and a button bar; the builder's layout is its content. The buttons
 * come from the builder and may still be set through {@link #buttons} before the dialog is shown.
 * A button click only calls its listener; the listener dismisses when it wants to.
 */
public class ActionDialog extends AbsDialog {
    /**
     * This is the same object as the builder, so subclasses can change button text and listeners
     * through it. Changes made after the first show have no effect, because setContentView has
     * already run by then.
     */
    protected final Builder buttons;

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
        buttons = builder;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The frame is inflated without a parent so it becomes the dialog's whole content. A
        // layout id of 0 leaves the content area empty.
        View frame = getLayoutInflater().inflate(Res.layout("m4399_ope_support_dialog_action"), null);
        if (layoutResID != 0) {
            getLayoutInflater().inflate(layoutResID, (ViewGroup) frame.findViewById(Res.id("m4399_id_fl_content")));
        }
        super.setContentView(frame);

        // The frame's title view is hidden unless the builder has a title. AbsDialog.setTitle
        // makes it visible again if a title is set later.
        setVisible(Res.id("m4399_id_tv_title"), buttons.title != null);
        if (buttons.negativeText != null) {
            bindButton(Res.id("m4399_id_stub_negative_container"), buttons.negativeText, buttons.negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
        }
        if (buttons.positiveText != null) {
            bindButton(Res.id("m4399_id_stub_positive_container"), buttons.positiveText, buttons.positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
        }
        // The divider only separates two buttons, so it is not inflated when either button is
        // missing.
        if (buttons.negativeText != null && buttons.positiveText != null) {
            inflateStub(Res.id("m4399_id_stub_vertical_divider"));
        }
    }

    private void bindButton(int stub, CharSequence text, final DialogInterface.OnClickListener listener,
                            final int which) {
        TextView button = (TextView) inflateStub(stub);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a click does nothing, not even dismiss. which passes
                // BUTTON_NEGATIVE or BUTTON_POSITIVE, so a single listener can serve both buttons.
                if (listener != null) {
                    listener.onClick(ActionDialog.this, which);
                }
            }
        });
    }
}
