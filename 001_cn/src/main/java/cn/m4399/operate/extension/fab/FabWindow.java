/*
 * Shared factory for the window parameters and screen size the ball and panel use. Each call
 * builds new parameters: wrap-content size, an application window type, a translucent format, and
 * flags that keep the window from taking focus or blocking touches outside it while letting it
 * reach past the screen limits. Top-start gravity makes x and y plain offsets from the top-left
 * corner.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Window parameters of the ball, panel and close area: application windows above the activity,
 * placed from the top left, never taking focus.
 */
public final class FabWindow {
    private FabWindow() {
    }

    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    public static Pair<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Pair<>(dm.widthPixels, dm.heightPixels);
    }
}
