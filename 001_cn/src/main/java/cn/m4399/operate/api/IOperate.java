/*
 * Declares the single entry the loaded implementation exposes, taking the current activity and a
 * quit-game listener.
 */
package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;

/**
 * What an implementation loaded by the DLL loader offers to the SDK.
 */
public interface IOperate {
    void shouldQuitGame(Activity activity, OperateCenter.OnQuitGameListener listener);
}
