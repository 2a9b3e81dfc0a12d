package com.adobe.air;

/** The extension's own name for the runtime's activity state callback. */
public interface StateChangeCallbackApkIo extends AndroidActivityWrapper.StateChangeCallback {
}
