// Stand-in for the FN SDK (a sign-in and publishing SDK that can't be had): the parameters of a call.
package com.ssjj.fnsdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class SsjjFNParams {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public String put(String key, String value) {
        return values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
