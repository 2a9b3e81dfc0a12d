/*
 * Sizes and positions the SDK's activity and dialog panels, and wires their close controls to a
 * pair of app-wide close broadcasts. The horizontal flag from the layout config decides the
 * layout. Horizontal panels fill the width and sit at the bottom. Other panels sit on the left,
 * with widths derived from a cached screen size. The cached screen size lives in static fields:
 * getDialogDimension refreshes it when the cache is empty, dirty or in PC mode, while
 * getLayoutDimension refreshes it on every call. Close taps send both broadcasts, and receivers
 * from registerCloseReceiver then cancel the dialog or finish the activity.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

import java.util.List;

public class DialogLayoutUtils {
    /**
     * Last accepted screen size in pixels, shared by both dimension getters; a new reading
     * replaces a value only when it differs by more than 50 dp.
     */
    private static int cachedWidth, cachedHeight;
    /**
     * Set through setSizeDirty to make the next getDialogDimension call re-measure; that call
     * clears it again.
     */
    private static boolean sizeDirty;
    /**
     * Both action names end with the game key, so they are built when the class initializes, and
     * OperateCenter's config must be readable at that moment.
     */
    private static final String userCenterCloseAction = "new.handler.close.user.center"
            + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String viceCloseAction = "new.handler.close.vice"
            + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * Cutout size in pixels, kept for the whole process; 0 means nothing has been measured or no
     * cutout was found, and getNotchSize then tries again.
     */
    private static int notchSize = 0;

    /**
     * Lays out an activity shown as a panel; a null activity is ignored.
     */
    public static void layoutActivity(Activity activity) {
        if (activity != null) {
            View container = activity.findViewById(Res.id("m4399_ope_id_container"));
            View ivClose = activity.findViewById(Res.id("m4399_ope_id_iv_close"));
            View placeholderContainer = activity.findViewById(Res.id("m4399_ope_id_placeholder_container"));
            View ivPlaceholderClose = activity.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
            // The side paddings are only applied in the non-horizontal branch, where they inset
            // both containers.
            int paddingLeft = getDialogDimension(activity.getWindow(), "left");
            int paddingRight = getDialogDimension(activity.getWindow(), "right");
            boolean mForHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();

            //横屏适配
            if (mForHorizontal) {
                // 点击外部关闭
                Window window = activity.getWindow();
                // A click on the outer parent counts as tapping outside the panel and closes it.
                activity.findViewById(Res.id("m4399_ope_id_parent")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(activity);
                    }
                });

                WindowManager.LayoutParams params = window.getAttributes();
                window.setGravity(Gravity.BOTTOM);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                ViewGroup.LayoutParams paramsContainer = container.getLayoutParams();
                paramsContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Panel height is 13/16 of the cached height plus 20 dp, e.g. 1080 px at density 3
                // gives 877 + 60 = 937. On the device whose Device.Model equals this string, the
                // navigation bar height is also taken off.
                paramsContainer.height = getDialogDimension(window, "height") + Res.dip2px(20)
                        - (Device.Model.equals("24129PN74C") ? getNavigationBarHeight() : 0);
                container.setLayoutParams(paramsContainer);

            } else {
                container.setPadding(paddingLeft, 0, paddingRight, 0);
                placeholderContainer.setPadding(paddingLeft, 0, paddingRight, 0);
            }
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(activity);
                }
            });
            activity.findViewById(Res.id("m4399_ope_id_iv_placeholder_close")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(activity);
                }
            });
            // Both close views receive the placeholder close view's params object, so they share
            // one size: 64 by 20 dp when horizontal, 16 by 48 dp otherwise.
            ViewGroup.LayoutParams closeParams = ivPlaceholderClose.getLayoutParams();
            closeParams.width = Res.dip2px(mForHorizontal ? 64 : 16);
            closeParams.height = Res.dip2px(mForHorizontal ? 20 : 48);
            ivClose.setLayoutParams(closeParams);
            ivPlaceholderClose.setLayoutParams(closeParams);
        }
    }

    /**
     * Returns the system navigation bar height in pixels, or 0 when neither lookup finds one.
     */
    private static int getNavigationBarHeight() {
        int result = 0;

        Context context = AlContext.appContext();
        int resourceId = context
                .getResources()
                .getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        // Fallback when the dimen is missing or zero: the override height is used only if the
        // system reports that a navigation bar is shown.
        if (result == 0) {
            int resourceId2 =
                    context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
            if (resourceId2 > 0) {
                if (context.getResources().getBoolean(resourceId2)) {
                    result = getNavBarOverrideHeight(context);
                }
            }
        }
        return result;
    }

    /**
     * Rotation of the default display, one of the Surface.ROTATION_ constants.
     */
    public static int getDisplayRotation() {
        return ((WindowManager) AlContext.appContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
    }

    /**
     * No-op when the dialog has no placeholder parent view.
     */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View placeholderParent = dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }

    /**
     * Picked up by receivers registered with buildCloseFilter("vice").
     */
    public static void sendViceCloseBroadcast(Activity activity) {
        Intent intent = new Intent(viceCloseAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Time of the latest ACTION_DOWN seen by either touch listener in layoutDialog; the two
     * listeners share it when measuring a press.
     */
    private static long lastTouchTime;

    /**
     * Sizes the container and its placeholder inside a dialog and turns short taps on their
     * parents into close broadcasts; nothing happens unless both containers and the container's
     * params exist.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void layoutDialog(Dialog dialog) {
        View container = dialog.findViewById(Res.id("m4399_ope_id_container"));
        View ivClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        View placeholderContainer = dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        View ivPlaceholderClose = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        boolean mForHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();
        Window window = dialog.getWindow();
        if (container != null && placeholderContainer != null) {

            // Container
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
            // In horizontal layout, force width to cover.
            if (params != null) {
                // Non-horizontal: width is the left offset plus 16 dp, e.g. cached width 2400 at
                // density 3 gives 825 + 48 = 873 px, with full height. Horizontal: full width, and
                // 13/16 of the height plus 20 dp.
                params.width = mForHorizontal ? ViewGroup.LayoutParams.MATCH_PARENT : getDialogDimension(window, "left") + Res.dip2px(16);
                params.height = mForHorizontal ? getDialogDimension(window, "height") + Res.dip2px(20) : ViewGroup.LayoutParams.MATCH_PARENT;
                container.setLayoutParams(params);

                // Placeholder container takes the same size as the container.
                RelativeLayout.LayoutParams paramsPlaceholder = (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
                if (paramsPlaceholder != null) {
                    paramsPlaceholder.width = mForHorizontal ? ViewGroup.LayoutParams.MATCH_PARENT : getDialogDimension(window, "left") + Res.dip2px(16);
                    paramsPlaceholder.height = mForHorizontal ? getDialogDimension(window, "height") + Res.dip2px(20) : ViewGroup.LayoutParams.MATCH_PARENT;
                    placeholderContainer.setLayoutParams(paramsPlaceholder);

                    dialog.findViewById(Res.id("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A press released within 200 ms of its ACTION_DOWN counts as a tap
                            // and closes the dialog; longer presses do nothing. Returning false
                            // leaves the event to the view's normal handling.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    lastTouchTime = System.currentTimeMillis();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if ((System.currentTimeMillis() - lastTouchTime) < 200) {
                                        sendCloseBroadcasts(dialog.getOwnerActivity());
                                    }
                            }
                            return false;
                        }
                    });
                    dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    lastTouchTime = System.currentTimeMillis();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if ((System.currentTimeMillis() - lastTouchTime) < 200) {
                                        sendCloseBroadcasts(dialog.getOwnerActivity());
                                    }
                            }
                            return false;
                        }
                    });
                    // Same shared close size as in layoutActivity.
                    ViewGroup.LayoutParams closeParams = ivPlaceholderClose.getLayoutParams();
                    closeParams.width = Res.dip2px(mForHorizontal ? 64 : 16);
                    closeParams.height = Res.dip2px(mForHorizontal ? 20 : 48);
                    ivClose.setLayoutParams(closeParams);
                    ivPlaceholderClose.setLayoutParams(closeParams);
                }
            }
        }
    }

    /**
     * Picked up by receivers registered with buildCloseFilter("userCenter").
     */
    private static void sendUserCenterCloseBroadcast(Activity activity) {
        Intent intent = new Intent(userCenterCloseAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Makes the navigation bar transparent when not in horizontal layout, and turns off the
     * system bar contrast enforcement on Android Q and above.
     *
     * @param window The window to configure; ignored when null.
     */
    public static void setupWindowFlags(Window window) {
        if (window != null) {
            boolean mForHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();
            // Lollipop and later get a transparent navigation bar colour drawn by the window;
            // KitKat only marks the bar translucent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mForHorizontal) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !mForHorizontal) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
        }
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean hasDisplayCutoutApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Positions the dialog window itself, using getLayoutDimension so the screen is re-measured on
     * each call. A cloud config always takes the horizontal path. Only the gravity changes unless
     * both close views exist.
     */
    @SuppressLint("RtlHardcoded")
    public static void applyDialogLayout(final Dialog dialog, boolean hasClose) {
        Window window = dialog.getWindow();
        if (window != null) {
            boolean forHorizontal = false;
            WindowManager.LayoutParams params = window.getAttributes();
            if (OperateCenter.getInstance().getConfig().isForCloud()) {
                forHorizontal = true;
            } else {
                forHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();
            }
            params.gravity = forHorizontal ? Gravity.BOTTOM : Gravity.LEFT;

            View ivClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
            View ivPlaceholderClose = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
            if (ivClose != null && ivPlaceholderClose != null) {
                // Shifts the content of both close views by 0.5 dp along x.
                ivClose.scrollTo(Res.dip2px(0.5f), 0);
                ivPlaceholderClose.scrollTo(Res.dip2px(0.5f), 0);
                // width
                if (forHorizontal) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    // Window width is the vice width: cached width minus the left and right
                    // insets, e.g. 2400 − 825 − 552 = 1023 px at density 3. On Android O and
                    // later, 0.5 dp is added.
                    int width = getLayoutDimension(false, "viceWidth");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        width += Res.dip2px(0.5f);
                    }
                    params.width = width;
                }
                // height.
                params.height = forHorizontal ?
                        getLayoutDimension(true, "height") + Res.dip2px(20) - (Device.Model.equals("24129PN74C") ? getNavigationBarHeight() : 0) :
                        ViewGroup.LayoutParams.MATCH_PARENT;
                // Any exception from setAttributes is swallowed, and the close views are still
                // configured afterwards.
                try {
                    window.setAttributes(params);
                } catch (Exception ignored) {
                }

                ViewGroup.LayoutParams closeParams = ivPlaceholderClose.getLayoutParams();
                closeParams.width = Res.dip2px(forHorizontal ? 64 : 16);
                closeParams.height = Res.dip2px(forHorizontal ? 20 : 48);
                ivClose.setLayoutParams(closeParams);
                ivPlaceholderClose.setLayoutParams(closeParams);
                // With hasClose false the close views are only made transparent; they keep their
                // click listeners and still close the dialog when tapped.
                ivClose.setAlpha(hasClose ? 1.0f : 0);
                ivPlaceholderClose.setAlpha(hasClose ? 1.0f : 0);

                ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });
                // A click on the container itself also closes the dialog.
                dialog.findViewById(Res.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });
                ivPlaceholderClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });
            }
        }
    }

    /**
     * Works like applyDialogLayout, but reads the layout config directly and sizes the window
     * inside a getNotchSize callback. That callback can run twice: first right away with the
     * cached notch size, then after the decor view posts a measured one. Each run rewrites the
     * same params object and applies it again.
     */
    @SuppressLint("RtlHardcoded")
    public static void layoutDialogForDevice(final Dialog dialog, boolean mForPc, final boolean hasClose, final int layoutType) {
        Window window = dialog.getWindow();
        if (window != null) {
            final WindowManager.LayoutParams params = window.getAttributes();
            final boolean mForHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();
            params.gravity = mForHorizontal ? Gravity.BOTTOM : Gravity.LEFT;

            final View ivClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
            final View ivPlaceholderClose = dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
            getNotchSize(window, new AlListener<Integer>() {
                @Override
                public void onFinished(AlResult<Integer> result) {
                    int notchOffset = 0;
                    // The notch width only shifts the window when layoutType is 1 and the layout
                    // is not horizontal.
                    if (layoutType == 1 && !mForHorizontal) {
                        notchOffset = result.data();
                    }
                    // PC mode lets touches outside the window go through and reports them as
                    // outside touches. It places the window by x: the notch offset plus the left
                    // inset, minus 0.5 dp on the listed brands or model from Android O on.
                    if (mForPc) {
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                        params.x = notchOffset + getDialogDimension(window, "left")
                                - ((Build.BRAND.equals("HUAWEI") || Build.BRAND.equals("HONOR")||Device.Model.equals("24129PN74C")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Res.dip2px(0.5f) : 0);
                    } else {
                        // Outside PC mode the callback stops before sizing when either close view
                        // is missing.
                        if (ivClose == null || ivPlaceholderClose == null) {
                            return;
                        }
                        ivClose.scrollTo(Res.dip2px(0.5f), 0);
                        ivPlaceholderClose.scrollTo(Res.dip2px(0.5f), 0);
                    }
                    // width
                    if (mForHorizontal) {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        int width = getDialogDimension(window, "viceWidth");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            width += Res.dip2px(0.5f);
                        }
                        params.width = width;
                    }
                    // height.
                    params.height = mForHorizontal ? getDialogDimension(window, "height") + Res.dip2px(20)
                            - (Device.Model.equals("24129PN74C") ? getNavigationBarHeight() : 0):
                            ViewGroup.LayoutParams.MATCH_PARENT;

                    try {
                        window.setAttributes(params);
                    } catch (Exception ignored) {
                    }
                }
            });
            // getNotchSize always calls back synchronously once, so the window has already been
            // sized by the time this point is reached. Without both close views the method stops
            // here.
            if (ivClose == null || ivPlaceholderClose == null) {
                return;
            }

            ViewGroup.LayoutParams closeParams = ivPlaceholderClose.getLayoutParams();
            closeParams.width = Res.dip2px(mForHorizontal ? 64 : 16);
            closeParams.height = Res.dip2px(mForHorizontal ? 20 : 48);
            ivClose.setLayoutParams(closeParams);
            ivPlaceholderClose.setLayoutParams(closeParams);
            ivClose.setAlpha(hasClose ? 1.0f : 0);
            ivPlaceholderClose.setAlpha(hasClose ? 1.0f : 0);

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
            dialog.findViewById(Res.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
            ivPlaceholderClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(dialog.getOwnerActivity());
                }
            });
        }
    }

    /**
     * Values above 99 hide the placeholder container and show the close view. Any other value
     * shows the placeholder and makes the close view invisible while it keeps its space. Example:
     * 100 gives GONE and VISIBLE, 0 gives VISIBLE and INVISIBLE.
     */
    public static void setCloseVisibility(Dialog dialog, int visibility) {
        View placeholderContainer = dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        if (placeholderContainer != null) {
            placeholderContainer.setVisibility(visibility > 99 ? View.GONE : View.VISIBLE);
        }

        View ivClose = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        if (ivClose != null) {
            ivClose.setVisibility(visibility > 99 ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Same split as getDialogDimension, but it takes the horizontal flag as an argument and
     * re-measures on every call without reading or clearing sizeDirty.
     */
    public static int getLayoutDimension(boolean mForHorizontal, String type) {
        int width, height;
        width = Res.screenWidth();
        if (Math.abs(width - cachedWidth) > Res.dip2px(50)) {
            cachedWidth = width;
        }
        height = Res.screenHeight();
        // In horizontal layout the height is raised to at least the screen width, so it holds the
        // longer side.
        if (mForHorizontal && height < Res.screenWidth()) {
            height = Res.screenWidth();
        } else if (!mForHorizontal && height > Res.screenWidth()) {
            cachedWidth = height;
        }
        if (Math.abs(height - cachedHeight) > Res.dip2px(50)) {
            cachedHeight = height;
        }

        // Cloud horizontal layout: an XOR swap makes cachedWidth the smaller side, e.g. 2400x1080
        // becomes 1080x2400. The swap writes the static cache, so later calls see the swapped
        // values.
        if (OperateCenter.getInstance().getConfig().isForCloud() && mForHorizontal) {
            if (cachedWidth > cachedHeight) {
                cachedWidth ^= cachedHeight;
                cachedHeight ^= cachedWidth;
                cachedWidth ^= cachedHeight;
            }
        }

        // Horizontal layouts use no side insets. Otherwise left is 11/32 of the width, right is a
        // quarter minus 16 dp, and mainRight is what remains after left and 16 dp; 2400 px at
        // density 3 gives 825, 552 and 1527.
        int left = mForHorizontal ? 0 : cachedWidth * 11 / 32;
        int right = mForHorizontal ? 0 : cachedWidth / 4 - Res.dip2px(16);
        int mainRight = mForHorizontal ? 0 : cachedWidth - left - Res.dip2px(16);

        switch (type) {
        case "width": {
            return cachedWidth - right;
        }
        case "viceWidth": {
            return cachedWidth - left - right;
        }
        case "mainRight":
            return mainRight;
        case "left":
            return left;
        case "right":
            return right;
        // Height is 13/16 of the cached height, and heightPadding is 3/16 minus 20 dp; 1080 px at
        // density 3 gives 877 and 202 − 60 = 142.
        case "height": {
            return cachedHeight * 13 / 16;
        }
        case "heightPadding":
            return cachedHeight * 3 / 16 - Res.dip2px(20);
        // An unknown type string yields 0.
        default:
            return 0;
        }
    }

    /**
     * Returns one named size in pixels. Measurement runs only when the cache is empty, PC mode is
     * on or sizeDirty was set; otherwise the cached size is reused.
     */
    public static int getDialogDimension(Window window, String type) {
        boolean mForHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();
        int mDialogExpectWidth = 0, left, mDialogExpectVWidth, mDialogExpectHeight, mDialogExpectHeightPadding;
        // Re-measure the screen only when nothing is cached yet or a refresh is requested.
        if (cachedWidth == 0 || SdkProvider.getInstance().layoutConfig().isForPc(true) || sizeDirty) {
            int realWidth = Res.screenWidth();
            // A reading within 50 dp of the cached value is ignored, so small size changes leave
            // every derived dimension as it was.
            if (Math.abs(realWidth - cachedWidth) > Res.dip2px(50)) {
                cachedWidth = realWidth;
            }
            int realHeight = Res.screenHeight();
            if (mForHorizontal && realHeight < Res.screenWidth()) {
                realHeight = Res.screenWidth();
            } else if (!mForHorizontal && realHeight > Res.screenWidth()) {
                cachedWidth = realHeight;
            }
            if (Math.abs(realHeight - cachedHeight) > Res.dip2px(50)) {
                cachedHeight = realHeight;
            }
            sizeDirty = false;
        }

        // Cloud horizontal swap, the same as in getLayoutDimension.
        if (OperateCenter.getInstance().getConfig().isForCloud() && mForHorizontal) {
            if (cachedWidth > cachedHeight) {
                cachedWidth ^= cachedHeight;
                cachedHeight ^= cachedWidth;
                cachedWidth ^= cachedHeight;
            }
        }

        left = mForHorizontal ? 0 : cachedWidth * 11 / 32;
        int right = mForHorizontal ? 0 : cachedWidth / 4 - Res.dip2px(16);
        int mainRight = mForHorizontal ? 0 : cachedWidth - left - Res.dip2px(16);

        // width is the screen minus the right inset, and vWidth removes both insets; the worked
        // numbers are in getLayoutDimension.
        mDialogExpectWidth = cachedWidth - right;
        mDialogExpectVWidth = cachedWidth - left - right;
        mDialogExpectHeight = cachedHeight * 13 / 16;
        mDialogExpectHeightPadding = cachedHeight * 3 / 16 - Res.dip2px(20);

        switch (type) {
        case "width":
            return mDialogExpectWidth;
        case "viceWidth":
            return mDialogExpectVWidth;
        case "mainRight":
            return mainRight;
        case "left":
            return left;
        case "right":
            return right;
        case "height":
            return mDialogExpectHeight;
        case "heightPadding":
            return mDialogExpectHeightPadding;
        default:
            return 0;
        }
    }

    /**
     * Call after a size change so the next getDialogDimension call re-measures.
     */
    public static void setSizeDirty(boolean sizeDirty) {
        DialogLayoutUtils.sizeDirty = sizeDirty;
    }

    /**
     * Sends both close actions, so receivers of either type registered for this game key react.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterCloseBroadcast(activity);
        sendViceCloseBroadcast(activity);
    }

    /**
     * Registers on the Application, so the receiver stays active beyond the activity until
     * unregisterCloseReceiver gets the returned object. On receipt it cancels the dialog, or
     * finishes the activity when dialog is null; any error is printed and dropped.
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final Dialog dialog, String type) {
        BroadcastReceiver handler = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // API 33 added the overload taking flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(handler, buildCloseFilter(type), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(handler, buildCloseFilter(type));
        }
        return handler;
    }

    /**
     * Null arguments are ignored. An exception from unregistering, such as for a receiver that is
     * not registered, is printed instead of thrown.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver closeReceiver) {
        if (activity == null || closeReceiver == null) {
            return;
        }

        try {
            activity.getApplication().unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown type leaves the filter without actions, so a receiver registered with it never
     * fires.
     */
    public static IntentFilter buildCloseFilter(String type) {
        IntentFilter filter = new IntentFilter();
        switch (type) {
        case "userCenter":
            filter.addAction(userCenterCloseAction);
            break;
        case "vice":
            filter.addAction(viceCloseAction);
            break;
        default:
            break;
        }
        return filter;
    }

    /**
     * Only acts when the window has a notch view. On Android P and later in non-horizontal layout
     * it lets content extend into the short-edge cutout. realNotch 1 lays the content out
     * fullscreen behind the system bars and shows the notch view; any other value clears those
     * flags and hides the view.
     */
    public static void updateNotchView(final Window window, int realNotch) {
        if (window != null) {
            final View notchView = window.findViewById(Res.id("m4399_ope_id_notch"));
            if (notchView != null) {
                boolean mForHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !mForHorizontal) {
                    try {
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        window.setAttributes(params);
                    } catch (Exception ignored) {
                    }

                    View decorView = window.getDecorView();
                    if (realNotch == 1) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                                & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
                    }
                    notchView.setVisibility(realNotch == 1 ? View.VISIBLE : View.GONE);
                    // The notch view's width follows the cutout and may be set twice: first to the
                    // cached value, which can be 0, then to the measured one.
                    getNotchSize(window, new AlListener<Integer>() {
                        @Override
                        public void onFinished(AlResult<Integer> result) {
                            ViewGroup.LayoutParams params = notchView.getLayoutParams();
                            params.width = result.data();
                            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            notchView.setLayoutParams(params);
                        }
                    });
                } else {
                    notchView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Non-horizontal only: hides the status and navigation bars, and the sticky flag lets a swipe
     * show them briefly.
     */
    public static void setImmersiveMode(Window window) {
        boolean mForHorizontal = SdkProvider.getInstance().layoutConfig().isForHorizontal();
        if (!mForHorizontal && window != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // Reports the cached size right away, and the measured cutout size once the decor view is laid out.
    public static void getNotchSize(final Window window, final AlListener<Integer> listener) {
        // Measures only while notchSize is 0; once a nonzero size is stored, calls answer straight
        // from it. The listener is always called synchronously. When measuring, a second call
        // follows from the posted runnable, but only if a bounding rect exists.
        if (hasDisplayCutoutApi() && window != null && notchSize == 0) {
            final View decorView = window.getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets != null) {
                        DisplayCutout displayCutout = insets.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> cutout = displayCutout.getBoundingRects();
                            if (cutout != null && cutout.size() > 0) {
                                // Horizontal layouts use the first cutout rect's height, others
                                // its width.
                                notchSize = SdkProvider.getInstance().layoutConfig().isForHorizontal() ?
                                        cutout.get(0).bottom - cutout.get(0).top :
                                        cutout.get(0).right - cutout.get(0).left;
                                listener.onFinished(new AlResult<Integer>(AlResult.OK, notchSize));
                            }
                        }
                    }
                }
            });
            listener.onFinished(new AlResult<Integer>(AlResult.OK, notchSize));
        } else {
            listener.onFinished(new AlResult<Integer>(AlResult.OK, notchSize));
        }
    }

    /**
     * Reads the system override height and returns 0 when the resource is absent or the lookup
     * throws.
     */
    private static int getNavBarOverrideHeight(Context context) {
        int mNavBarOverrideHeight = 0;
        try {
            int resourceId =
                    context
                            .getResources()
                            .getIdentifier("config_navBarOverrideHeight", "dimen", "android");
            if (resourceId > 0) {
                mNavBarOverrideHeight =
                        context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mNavBarOverrideHeight;
    }

}
