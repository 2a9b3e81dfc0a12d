/*
 * Read-only holder of a game's one-key authorization extras, returned through two accessors.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game adds to a one-key authorization: extra sign-in request params and the privacy line
 * of the auth page.
 */
public class AuthOptions {
    private final Map<String, String> params;
    private final PrivacyText privacyText;

    public AuthOptions(Map<String, String> params, PrivacyText privacyText) {
        // A null map is replaced with an empty one, so params() never returns null; privacyText
        // may stay null.
        this.params = params != null ? params : new HashMap<String, String>();
        this.privacyText = privacyText;
    }

    public Map<String, String> params() {
        return params;
    }

    public PrivacyText privacyText() {
        return privacyText;
    }
}
