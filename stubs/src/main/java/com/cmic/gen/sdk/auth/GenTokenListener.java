// Stands in for China Mobile's one-key sign-in SDK (com.cmic.gen.sdk), which can't be had: the listener
// of its pre-login and token answers (resultCode as int, and the answer JSON).
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int code, JSONObject json);
}
