/*
 * Applies the platform's cutout mode to activity and dialog windows and reads the cutout once
 * layout is done. All the window paths end in adaptLayoutParams, which does nothing below Android
 * P or for null params. detectCutouts posts to the decor view, stores what it finds in NotchHelper
 * and can also report the rects.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's display cutout API (Android P and later): windows are laid out into the cutout
 * on the short edges, and the cutout rects are read from the decor view's insets.
 */
@TargetApi(Build.VERSION_CODES.P)
class NotchCompatHandler {
    static final boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    void adaptLayoutParams(WindowManager.LayoutParams attributes) {
        if (supported && attributes != null) {
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    void adaptActivity(Activity activity) {
        adaptWindow(activity.getWindow());
    }

    void adaptDialog(Dialog dialog) {
        adaptWindow(dialog.getWindow());
    }

    private void adaptWindow(Window window) {
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            adaptLayoutParams(attributes);
            // Changing the params object alone does not reach the window; setAttributes applies
            // the new cutout mode.
            window.setAttributes(attributes);
        }
    }

    /**
     * Reads the cutout once the decor view is laid out and records it in NotchHelper. With notify
     * set the listener gets the rects (BAD when there is none).
     */
    void detectCutouts(Activity activity, final AlListener<List<Rect>> listener, final boolean notify) {
        final View decor = activity.getWindow().getDecorView();
        // Posting delays the read until the decor view is attached, when getRootWindowInsets can
        // return insets. Before that it returns null, and no cutout would be seen.
        decor.post(new Runnable() {
            @Override
            public void run() {
                List<Rect> rects = new ArrayList<>();
                int top = 0;
                WindowInsets insets = decor.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout != null) {
                    rects.addAll(cutout.getBoundingRects());
                    // The larger safe inset is taken so a side cutout counts too. A portrait top
                    // notch with top 80 and left 0 gives 80; a landscape left notch with top 0 and
                    // left 90 gives 90.
                    top = Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetLeft());
                }
                NotchHelper.record(!rects.isEmpty(), top);
                if (notify && listener != null) {
                    listener.onFinished(rects.isEmpty()
                            ? new AlResult<List<Rect>>(AlResult.BAD)
                            : new AlResult<>(AlResult.OK, rects));
                }
            }
        });
    }
}
