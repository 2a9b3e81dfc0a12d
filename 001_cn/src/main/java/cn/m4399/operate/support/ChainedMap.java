/*
 * A LinkedHashMap that adds fluent puts, rendering as a JSON object, typed lookups with fallbacks,
 * and a formatted string view. Every method works on the map's own entries, so the output of
 * jsonfy and string follows the order in which keys were first inserted.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Chained map for using it in a chained calling pattern.
 *
 * @param <K> the type of key
 * @param <V> the type of value
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Returns the same map so calls can be chained, for example new ChainedMap<String,
     * Object>().chain("a", 1).chain("b", 2). Chaining an existing key again replaces its value but
     * keeps its position.
     */
    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    public String jsonfy() {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            for (Entry<K, V> entry : entrySet()) {
                // Null keys and null values are skipped, so {a=1, b=null} renders as {"a":1}.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }

                // Keys are turned into strings with String.valueOf before being written.
                jsonStringer.key(String.valueOf(entry.getKey()))
                        .value(entry.getValue());
            }
            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After a JSONException, whatever text was built up to that point is returned.
        return jsonStringer.toString();
    }

    /**
     * Get with a default value.
     *
     * @param key   the key to get value
     * @param value default value
     * @return value, or default value if null.
     */
    public V opt(K key, V value) {
        V v = get(key);
        // A key mapped to null also gets the default, the same as a missing key.
        return v != null ? v : value;
    }

    /**
     * A safe wrapper to get a JSONObject.
     *
     * @param key the key to get JSONObject
     * @return value, or empty JSONObject if null.
     */
    public JSONObject optJSONObject(K key) {
        Object value = get(key);
        // Any value that is not a JSONObject, including a JSON string, gives a new empty object
        // and never null.
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    /**
     * A wrapper to get a String with default value. Opt a {@code String} value
     * with the specified key.
     *
     * @param key      the key to get value
     * @param fallback default value
     * @return value or default value
     */
    public String optString(K key, String fallback) {
        Object object = get(key);
        // Only real String values pass; a number stored under the key returns the fallback, not
        // its text.
        return object instanceof String ? (String) object : fallback;
    }

    /**
     * A toString for {@code this}.
     * <li>string(); // With default fmt: "'%s'='%s'" and delimiter: ", "
     * <li>string("%s=>%s"); // With fmt: '%s=>%s' and default delimiter: ", "
     * <li>string("%s<->%s", "; "); // With fmt: '%s<->%s' and delimiter: "; "
     *
     * @param params fmt and delimiter
     * @return the string for {@code this}
     */
    public String string(String... params) {
        StringBuilder text = new StringBuilder();
        // A missing or empty first argument selects the default format. A format needs two %s
        // slots, filled with the key and then the value.
        String fmt = params.length >= 1 && !TextUtils.isEmpty(params[0])
                ? params[0]
                : "'%s'='%s'";
        String delimiter = params.length >= 2 ? params[1] : ", ";
        for (Entry<K, V> entry : entrySet()) {
            String pair = String.format(fmt, entry.getKey(), entry.getValue());
            // The delimiter goes only between pairs; for example, {a=1, b=2} with the defaults
            // gives 'a'='1', 'b'='2'.
            if (text.length() != 0) {
                text.append(delimiter).append(pair);
            } else {
                text.append(pair);
            }
        }

        return text.toString();
    }
}
