package com.quaberel.ane;

import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenter;

public class AneFuncBase {
    /**
     * Shared by all functions. mOpeCenter is the SDK's singleton from the start, so a call before
     * init reaches the SDK's own not-initialised checks.
     */
    public static SharedPreferences mSp;
    public static OperateCenter mOpeCenter = OperateCenter.getInstance();

    protected final static String TAG = "Sj4399SDKAne";
}
