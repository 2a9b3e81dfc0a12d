/*
 * Checks a JSONObject against rules collected through chained calls such as exist, notEmpty, same
 * and type. Each rule carries a key path. All segments but the last walk down nested objects, and
 * the last one names the key tested in the object reached. on() checks the rules in the order they
 * were added and stops at the first failure, logging it.
 */
package cn.m4399.operate.support.network.toolbox;

import android.text.TextUtils;

import cn.m4399.operate.support.network.NetworkContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONLint {
    private final List<Rule> rules = new ArrayList<>();

    /**
     * Returns the object that holds the path's last key. For the path data, user, id it follows
     * data, then user, and returns that object. A one-segment path returns src itself. An empty
     * path, a missing or non-object step, or a null src gives null.
     */
    private JSONObject lookupParent(JSONObject src, String... discrete) {
        if (discrete == null || discrete.length <= 0) {
            return null;
        }
        JSONObject o = src;
        for (int i = 0; i < discrete.length - 1; i++) {
            if (o == null) {
                return null;
            }
            o = o.optJSONObject(discrete[i]);
        }
        return o;
    }

    /**
     * Require the value at the path on a JSONObject to exist.
     */
    public JSONLint exist(String... discrete) {
        this.rules.add(new ExistRule(discrete));
        return this;
    }

    /**
     * Require the value at the path on a JSONObject to be present and, for strings and arrays,
     * not empty. A value defined as JSON null passes.
     */
    public JSONLint notEmpty(String... discrete) {
        this.rules.add(new NotEmptyRule(discrete));
        return this;
    }

    /**
     * Return true if all rules matched, or log the failure and return false.
     *
     * @param json the JSON to checked
     * @return true if succeed to pass all the rules specified.
     */
    public boolean on(JSONObject json) {
        // With no rules any input passes, even a null json.
        if (this.rules.size() <= 0) {
            return true;
        }

        for (Rule rule : this.rules) {
            // A rule whose path cannot be walked fails before matches runs. This also keeps getKey
            // from being called on an empty path.
            JSONObject parent = lookupParent(json, rule.discrete);
            if (parent == null) {
                NetworkContext.networkLog.e("Retrieve '{0}' on src failed", Arrays.toString(rule.discrete));
                return false;
            }

            if (!rule.matches(parent)) {
                NetworkContext.networkLog.e("Check ''{0}'' not passed, at \"{1}\"",
                        parent,
                        Arrays.toString(rule.discrete));
                return false;
            }
        }

        return true;
    }

    /**
     * If the value on a JSONObject equals the expected.
     */
    public JSONLint same(Object v, String... discrete) {
        this.rules.add(new SameRule(v, discrete));
        return this;
    }

    /**
     * If the value on a JSONObject is in the designated type.
     */
    public JSONLint type(Class<?> type, String... discrete) {
        this.rules.add(new TypeRule(type, discrete));
        return this;
    }

    private static abstract class Rule {
        final String[] discrete;

        Rule(String[] path) {
            this.discrete = path;
        }

        abstract boolean matches(JSONObject parent);

        String getKey() {
            return this.discrete[this.discrete.length - 1];
        }
    }

    private static class SameRule extends Rule {
        final Object expect;

        SameRule(Object expect, String... path) {
            super(path);

            this.expect = expect;
        }

        @Override
        boolean matches(JSONObject parent) {
            Object value = parent.opt(getKey());
            boolean same;
            // A String value is compared with the expected value's text, so an expect of 5 matches
            // "5". Other values use expect.equals, so a missing key matches only a null expect,
            // and an Integer expect does not match a Long value.
            if (value instanceof String) {
                same = value.equals(String.valueOf(this.expect));
            } else {
                same = (this.expect == null && value == null)
                        || (this.expect != null && this.expect.equals(value));
            }

            return same;
        }
    }

    private static class ExistRule extends Rule {
        ExistRule(String[] key) {
            super(key);
        }

        @Override
        public boolean matches(JSONObject parent) {
            // opt gives null only for a missing key, because org.json stores JSON null as
            // JSONObject.NULL. A key holding JSON null therefore still exists.
            return parent.opt(getKey()) != null;
        }
    }

    private static class NotEmptyRule extends Rule {
        NotEmptyRule(String[] key) {
            super(key);
        }

        @Override
        public boolean matches(JSONObject parent) {
            Object value = parent.opt(getKey());
            if (value != null) {
                if (value instanceof String) {
                    // Only an empty string or empty array fails. Any other non-null value passes,
                    // including numbers, booleans and empty objects.
                    return !TextUtils.isEmpty(String.valueOf(value));
                }
                if (value instanceof JSONArray) {
                    return ((JSONArray) value).length() > 0;
                }
                return true;
            }

            return false;
        }
    }

    private static class TypeRule extends Rule {
        private final Class<?> type;

        TypeRule(Class<?> t, String[] path) {
            super(path);

            this.type = t;
        }

        @Override
        public boolean matches(JSONObject parent) {
            Object value = parent.opt(getKey());
            // isInstance is false for null, so a missing key always fails, whatever the type.
            return type.isInstance(value);
        }
    }
}
