/*
 * Base fragment that takes its layout from layoutId(), which is 0 unless a subclass overrides it.
 * Its close step dismisses the fragment's dialog or finishes the host activity.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsFragment;

/**
 * A fragment of {@link OperateActivity} that closes its host when done.
 */
public abstract class OperateFragment extends AbsFragment {

    @Override
    protected int getLayoutId() {
        return layoutId();
    }

    protected int layoutId() {
        return 0;
    }

    /**
     * Dismisses when shown as a dialog; otherwise finishes the host.
     */
    protected void close() {
        // A non-null getDialog() means the fragment is being shown as a dialog.
        if (getDialog() != null) {
            dismiss();
        } else {
            finish();
        }
    }
}
