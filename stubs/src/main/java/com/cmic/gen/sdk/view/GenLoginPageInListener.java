// Stands in for China Mobile's one-key sign-in SDK (com.cmic.gen.sdk), which can't be had: told when
// the auth page has come up (200087) or failed to.
package com.cmic.gen.sdk.view;

import org.json.JSONObject;

public interface GenLoginPageInListener {
    void onLoginPageInComplete(String resultCode, JSONObject json);
}
