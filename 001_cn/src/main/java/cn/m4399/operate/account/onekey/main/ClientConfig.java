/*
 * Unchanging holder of the one-key login settings, built by parse from a JSON object or directly
 * through the constructor; toString prints every field except cmKey.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * The one-key login settings of the SDK config ("onekey": {enabled, cm_id, cm_key, cm_api, service}).
 */
public class ClientConfig {
    private final boolean enabled;
    private final String cmId;
    private final String cmKey;
    private final String cmApi;
    private final String service;

    public ClientConfig(boolean enabled, String cmId, String cmKey, String cmApi, String service) {
        this.enabled = enabled;
        this.cmId = cmId;
        this.cmKey = cmKey;
        this.cmApi = cmApi;
        this.service = service;
    }

    /**
     * A null object gives a disabled config.
     */
    public static ClientConfig parse(JSONObject json) {
        if (json == null) {
            // Empty strings rather than nulls keep the getters from returning null when the
            // section is missing.
            return new ClientConfig(false, "", "", "", "");
        }
        // optBoolean and optString fill absent keys with false and "", except service, which
        // defaults to "onekey".
        return new ClientConfig(json.optBoolean("enabled"), json.optString("cm_id"), json.optString("cm_key"),
                json.optString("cm_api"), json.optString("service", "onekey"));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    public String service() {
        return service;
    }

    @NonNull
    @Override
    public String toString() {
        return "ClientConfig{enabled=" + enabled + ", cmId='" + cmId + "', cmApi='" + cmApi + "', service='" + service + "'}";
    }
}
