/*
 * Gives callers the floating ball window's layout params by calling FabWindow.createLayoutParams,
 * so both use the same setup.
 */
package cn.m4399.operate;

import android.view.WindowManager;

import cn.m4399.operate.extension.fab.FabWindow;

/**
 * Layout params of a small in-app window added to an activity's WindowManager, as the floating
 * ball's: wraps its content, is placed from the top-left corner and never takes the focus from the
 * game.
 */
public class WindowParamsFactory {

    public static WindowManager.LayoutParams create() {
        return FabWindow.createLayoutParams(null);
    }
}
