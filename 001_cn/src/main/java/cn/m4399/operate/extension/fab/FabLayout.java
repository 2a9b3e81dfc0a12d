/*
 * A touch-through window holding one hint label. It is added to the activity's window manager only
 * while FabHint is started and the view is visible, and removed otherwise. refresh and dismiss
 * keep the added flag in step with the window manager, so the view is never added twice, and
 * window errors are logged rather than thrown. updatePosition takes the ball's top-left corner and
 * size, and screenWidth, kept current by update and onResize, decides which side of the ball the
 * panel goes.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * The panel beside the ball: a small window with the hint text, shown while the hint runs and
 * kept next to the ball as it moves.
 */
@SuppressLint("ViewConstructor")
class FabLayout extends FrameLayout {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private boolean added;
    private int screenWidth;

    FabLayout(Activity activity) {
        super(activity);
        windowManager = activity.getWindowManager();
        params = FabWindow.createLayoutParams(activity);
        // Not touchable, so touches pass through the panel to whatever lies under it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        screenWidth = FabWindow.getScreenSize(activity).first;
        TextView label = new TextView(activity);
        label.setText(Res.string("m4399_ope_fab_panel_hint"));
        label.setTextColor(0xffffffff);
        label.setBackgroundColor(0xcc333333);
        label.setGravity(Gravity.CENTER);
        int pad = Res.dip2px(6);
        label.setPadding(pad, pad, pad, pad);
        addView(label);
    }

    void refresh() {
        if (FabHint.isStarted() && getVisibility() == View.VISIBLE) {
            if (!added) {
                try {
                    windowManager.addView(this, params);
                    added = true;
                } catch (Exception e) {
                    FabController.logger.e("add fab panel failed {0}", e.getMessage());
                }
            }
        } else {
            dismiss();
        }
    }

    void dismiss() {
        if (added) {
            // The flag is cleared before removal, so a failed removal is not tried again.
            added = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.logger.e("remove fab panel failed {0}", e.getMessage());
            }
        }
    }

    /**
     * Puts the panel right of a ball on the left half, left of it otherwise.
     */
    void updatePosition(int x, int y, int size) {
        // Example with screenWidth 1080 and size 100: a ball at x 600 has its centre at 650, past
        // 540, so the panel goes left at 600 minus its width (at least 0); a ball at x 0 puts it
        // right, at 100.
        boolean right = x + size / 2 > screenWidth / 2;
        params.x = right ? Math.max(0, x - getWidth()) : x + size;
        // A quarter of the ball's size below the ball's top edge.
        params.y = y + size / 4;
        if (added) {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                FabController.logger.e("update fab panel failed {0}", e.getMessage());
            }
        }
    }

    void update(Fab.Outcome outcome, Fab.Emulator emulator) {
        if (emulator != null) {
            screenWidth = emulator.width;
        }
        refresh();
    }

    void onResize(int width, int height) {
        screenWidth = width;
    }
}
