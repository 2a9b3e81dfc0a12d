package com.quaberel.ane;

import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenter;

public class AneFuncBase {
    /**
     * Shared by all functions. mOpeCenter must be assigned before any of them runs.
     */
    public static SharedPreferences mSp;
    public static OperateCenter mOpeCenter;

    protected final static String TAG = "Sj4399SDKAne";
}
