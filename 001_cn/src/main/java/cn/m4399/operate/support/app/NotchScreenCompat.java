/*
 * On Android P and later, lets windows with a fullscreen theme lay out into the display cutout
 * area. supportActivity and supportDialog take the window and decide portrait or landscape from
 * the activity. applyCutoutMode then sets the short-edges cutout mode and, in portrait, adds
 * stable fullscreen layout flags, while in landscape it clears them.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.AlChecker;

/**
 * 支持刘海屏机型。给弹窗和 Activity 设置 fullscreen 样式后，窗口会占满全屏并且顶部从刘海位置开始。
 * 会导致提示的内容显示不全，或者 UI 和背景享有衔接不好（底部内容区域到顶部留了一个空出来）。可以使用此方案解决。
 */
public class NotchScreenCompat {
    /**
     * 支持刘海屏机型。给弹窗和 Activity 设置 fullscreen 样式后，窗口会占满全屏并且顶部从刘海位置开始。
     * 会导致提示的内容显示不全，可以使用此方案解决。
     *
     * @param window       窗口实例
     * @param enableNotchScreenSupport 是否支持刘海屏机型
     */
    private static void applyCutoutMode(Window window, boolean enableNotchScreenSupport) {
        // Returns without change before API P, for a null window, or when the window theme is not
        // fullscreen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window == null || !isFullscreen(window)) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        // Short-edges mode lets the window extend into the cutout along the short edges of the
        // screen.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        View decorView = window.getDecorView();
        // The portrait result from isPort is passed in as this flag.
        if (enableNotchScreenSupport) {
            //竖屏模式有效
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else { //恢复原有绘制
            // Clears only these two flags and keeps any other system UI flags already set.
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility()
                            & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * 判断是否是竖屏，只适配竖屏模式，横屏模式不做变化
     *
     * @param activity 屏幕横竖屏方向是否为 Activity 设置的
     * @return true：竖屏<br>false：横屏
     */
    public static boolean isPort(Activity activity) {
        // An invalid activity counts as landscape, so the caller clears the flags.
        if (!AlChecker.isActivityValid(activity)) {
            return false;
        }

        boolean isPort;
        @SuppressWarnings("deprecation")
        final Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // Rotation 0 or 180 counts as portrait, and a requested portrait orientation also counts,
        // so rotation 90 with portrait requested still returns true.
        if (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180
                || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            isPort = true;
        } else {
            isPort = false;
        }
        return isPort;
    }

    /**
     * 支持刘海屏机型的 Activity
     *
     * @param activity 目标Activity
     */
    public static void supportActivity(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        applyCutoutMode(activity.getWindow(), isPort(activity));
    }

    /**
     * 支持刘海屏机型的 Dialog 弹窗
     *
     * @param dialog 目标Dialog
     */
    public static void supportDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // Dialog orientation is judged from its owner activity.
        applyCutoutMode(dialog.getWindow(), isPort(dialog.getOwnerActivity()));
    }

    /**
     * 判断窗口是否是全屏的。只需要判断 windowFullscreen 就好。
     *
     * @return true 是全屏的，false 不是全屏的，默认是 false
     */
    private static boolean isFullscreen(Window window) {
        // Stays false when the theme value is not a boolean, for example when the attribute is not
        // defined.
        boolean isFullScreen = false;
        TypedValue typedValue = new TypedValue();
        // Reads from the theme of the window's own context, so a dialog theme and an activity
        // theme are checked separately.
        TypedArray attrs = window.getContext().getTheme()
                .obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
        attrs.getValue(0, typedValue);
        attrs.recycle();
        if (typedValue.type == TypedValue.TYPE_INT_BOOLEAN) { //可以返回true或false
            isFullScreen = typedValue.data != 0;
        }
        return isFullScreen;
    }
}
