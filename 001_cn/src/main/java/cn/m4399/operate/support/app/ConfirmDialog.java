/*
 * Puts a message into the action frame. The constructor supplies the plain confirm layout when the
 * builder has no layout, which changes the caller's builder in place. initViews shows the message
 * in the message view when the layout has one, and hides that view when the message is null.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * An ActionDialog showing a message; without a layout of its own it shows only the message.
 */
public class ConfirmDialog extends ActionDialog {
    private final CharSequence message;

    public ConfirmDialog(Activity activity, Builder builder) {
        this(activity, builder, null);
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        super(activity, builder.layout != 0 ? builder : builder.layout(Res.layout("m4399_ope_support_dialog_confirm")));
        this.message = message;
    }

    @Override
    protected void initViews() {
        TextView view = (TextView) findViewById(Res.id("m4399_component_stub_msg_view"));
        if (view != null) {
            view.setVisibility(message != null ? View.VISIBLE : View.GONE);
            view.setText(message);
        }
    }
}
