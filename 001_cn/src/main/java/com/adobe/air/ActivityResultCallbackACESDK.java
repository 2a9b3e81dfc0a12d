package com.adobe.air;

/** The extension's own name for the runtime's activity-result callback. */
public interface ActivityResultCallbackACESDK extends AndroidActivityWrapper.ActivityResultCallback {
}
