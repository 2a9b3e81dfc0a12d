/*
 * Adapts SDK activities, dialogs and windows to screens with a display cutout. checkNotchSupport,
 * the one instance method, may switch the notch setting on, measures the first cutout and stores
 * its size and centering in static fields. The static apply methods later read those fields and
 * the config to decide whether to call the NotchCompatHandler or to push views below the status
 * bar. The handler exists only on Android P and above.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.NotchScreenCompat;

import java.util.List;

public class NotchScreenHelper {
    /**
     * null below Android P; see isSdkSupported.
     */
    private static final NotchCompatHandler notchHandler = createHandler();
    /**
     * Cutout size in px, 0 until checkNotchSupport finds a cutout. In landscape, width and height
     * are swapped so both stay measured as in portrait.
     */
    private static int notchWidth = 0;
    private static int notchHeight = 0;
    /**
     * Cached by getStatusBarHeight; 0 means not looked up yet.
     */
    private static int statusBarHeight = 0;
    private static boolean notchCentered;
    // 为 true 且适配功能可用时，总是启用适配。
    private static boolean overrideCompat;

    public static void applyCompat(Activity activity) {
        if (needsCompat()) {
            notchHandler.adaptActivity(activity);
        }
    }

    private static NotchCompatHandler createHandler() {
        return isSdkSupported() ? new NotchCompatHandler() : null;
    }

    /**
     * 挖孔区域是否水平（横屏时竖直）居中。
     *
     * @return 挖孔区域是否居中
     */
    public static boolean isNotchCentered() {
        return notchCentered;
    }

    private static boolean needsCompat() {
        // && binds tighter than ||: adapt when the override is set and the full feature is
        // supported, or when a handler exists and the game config enables notch compat.
        return overrideCompat && NotchCompatHandler.supported || notchHandler != null && isCompatEnabled();
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    public static int getNotchWidth() {
        return notchWidth;
    }

    private static boolean isCompatEnabled() {
        return OperateCenter.getInstance().getConfig() != null
                && OperateCenter.getInstance().getConfig().compatNotch();
    }

    /**
     * 用于检查挖孔屏适配功能是否可用。
     *
     * @return 完整的挖孔屏适配功能是否可用。
     */
    public static boolean isCompatAvailable() {
        return NotchCompatHandler.supported;
    }

    public static void applyToLayoutParams(WindowManager.LayoutParams attributes) {
        if (needsCompat()) {
            notchHandler.adaptLayoutParams(attributes);
        }
    }

    public static void applyToDialog(Dialog dialog) {
        if (needsCompat()) {
            notchHandler.adaptDialog(dialog);
        }
    }

    /**
     * 检测挖孔屏兼容信息。
     */
    public void checkNotchSupport() {
        // Does nothing without a valid current activity.
        Activity activity = SdkProvider.instance().currentActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        // Applies only when the config exists, compat is off and the window declares one of three
        // cutout modes. hasCutoutMode is false below VANILLA_ICE_CREAM, so older devices never get
        // this default.
        if (OperateCenter.getInstance().getConfig() != null && !isCompatEnabled()
                && hasCutoutMode(activity.getWindow())
        ) {
            // 默认开启挖孔屏适配。
            OperateCenter.getInstance().getConfig().setCompatNotch(true);
        }
        if (isCompatEnabled()) {
            // Only the first rect is used. For example, on a portrait screen 1080 px wide, a rect
            // with left 500, right 580, top 0 and bottom 80 gives width 80, height 80 and
            // centered, since 1080 - 580 = 500.
            detectNotch(activity, new AlListener<List<Rect>>() {
                @Override
                public void onFinished(AlResult<List<Rect>> result) {
                    if (result.success()
                            && result.data().size() > 0) {
                        if (result.success() && result.data().size() > 0) {
                            int left = result.data().get(0).left;
                            int right = result.data().get(0).right;
                            int bottom = result.data().get(0).bottom;
                            int top = result.data().get(0).top;
                            int width = right - left;
                            int height = bottom - top;
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                notchWidth = width;
                                notchHeight = height;
                                // Centered means that the gap left of the cutout equals the
                                // gap to its right.
                                notchCentered = left == Res.screenWidth() - right;
                            } else {
                                // In landscape, the rect's height becomes notchWidth, and
                                // centering compares the gaps above and below the cutout.
                                notchWidth = height;
                                notchHeight = width;
                                notchCentered = top == Res.screenHeight() - bottom;
                            }
                        }
                    }
                }
            });
        } else {
            // With compat off, the handler still runs detection, but with no listener nothing is
            // stored here.
            checkActivityNotch(activity);
        }
        // Runs after detection has been started, whatever its outcome.
        WindowHelper.update(activity);
    }

    public static void applyToActivity(Activity activity) {
        if (NotchScreenCompat.isPort(activity)) {
            applyToWindow(activity.getWindow());
        }
    }

    public static void setOverrideCompat(boolean overrideCompat) {
        NotchScreenHelper.overrideCompat = overrideCompat;
    }

    private boolean hasCutoutMode(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int cutoutMode = window.getAttributes().layoutInDisplayCutoutMode;
            return cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    || cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    || cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        return false;
    }

    public static void applyToOwnerWindow(Dialog dialog) {
        if (NotchScreenCompat.isPort(dialog.getOwnerActivity())) {
            applyToWindow(dialog.getWindow());
        }
    }

    private void checkActivityNotch(Activity activity) {
        if (notchHandler != null) {
            notchHandler.detectCutouts(activity, null, false);
        }
    }

    private static void applyToWindow(Window window) {
        // A window is adapted when the override applies, or when compat is needed and a cutout has
        // been measured (notchWidth != 0).
        if ((overrideCompat && NotchCompatHandler.supported)
                || (needsCompat() && notchWidth != 0)
        ) {
            View decorView = window.findViewById(android.R.id.content);
            View navigationBar = decorView.findViewById(Res.id("m4399_navigation_bar"));
            // The navigation bar takes precedence; only when it is absent are the web view parent
            // and the error view shifted, each only if present.
            if (navigationBar != null) {
                applyTopMargin(navigationBar, window);
            } else {
                View webviewParent = decorView.findViewById(Res.id("m4399_webview_parent"));
                View errorView = decorView.findViewById(Res.id("m4399_webview_stub_error_view"));
                if (webviewParent != null) {
                    applyTopMargin(webviewParent, window);
                }
                if (errorView != null) {
                    applyTopMargin(errorView, window);
                }
            }
        }
    }

    private static void applyTopMargin(View view, Window window) {
        // Linear and relative layouts get a top margin equal to the status bar height. A frame
        // layout instead grows to 56dp plus the bar and pads its top by the bar, keeping 56dp of
        // content; for example, a 63 px bar and 56dp = 147 px give height 210 with 63 px of
        // padding. Other layout types are left unchanged.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            view.setLayoutParams(layoutParams);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = Res.dip2px(56.0F) + getStatusBarHeight(window.getContext());
            view.setLayoutParams(layoutParams);
            view.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            view.setLayoutParams(layoutParams);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // 0 doubles as "not loaded", so a lookup that yields 0 is repeated on every call.
        if (statusBarHeight == 0) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private void detectNotch(Activity activity, AlListener<List<Rect>> listener) {
        // Without a handler (below P), the listener gets a BAD result and the notch fields keep
        // their values.
        if (notchHandler != null) {
            notchHandler.detectCutouts(activity, listener, true);
        } else {
            listener.onFinished(new AlResult<>(AlResult.BAD));
        }
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isSdkSupported() {
        // API level 28 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
