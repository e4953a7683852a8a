package cn.m4399.giab.support;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Json object checker, simple and easy.
 */
public class JSONLint {
    /**
     * Rules run in the order they were added, and on() stops at the first failure.
     */
    private final List<Rule> rules = new ArrayList<>();

    /**
     * Follows every path key but the last and returns the object holding the last key, so path
     * a,b,c gives json.a.b. Returns null for an empty path or for a missing or non-object step.
     */
    private JSONObject retrieve(JSONObject json, String... path) {
        if (path == null || path.length <= 0) {
            return null;
        }
        for (int i = 0; i < path.length - 1; i++) {
            if (json == null) {
                return null;
            }
            json = json.optJSONObject(path[i]);
        }

        return json;
    }

    /**
     * Check whether a key exists.
     *
     * @param path fetching by json path.
     * @return this, for chain invoking.
     */
    public JSONLint exist(String... path) {
        rules.add(new Exist(path));
        return this;
    }

    /**
     * Check whether a value is not empty.
     *
     * @param path fetching by json path.
     * @return this, for chain invoking.
     */
    public JSONLint notEmpty(String... path) {
        rules.add(new NotEmpty(path));
        return this;
    }

    /**
     * Check whether a value fulfill.
     *
     * @param json to be checked
     * @return false if any field failed to be checked.
     */
    public boolean on(JSONObject json) {
        // With no rules, any json passes, even null.
        if (rules.size() > 0) {
            for (Rule rule : rules) {
                JSONObject src = retrieve(json, rule.paths);
                // A missing parent object fails every kind of rule, Exist included.
                if (src != null) {
                    if (!rule.apply(src)) {
                        AlLog.e("Check '%s' not passed, expect %s",
                                Arrays.toString(rule.paths), rule.getClass().getSimpleName());
                        return false;
                    }
                } else {
                    AlLog.e("Retrieve '%s' on src failed", Arrays.toString(rule.paths));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check whether the value is same as the expected one.
     *
     * @param path     fetching by json path.
     * @param defValue expected value for checking.
     * @return this, for chain invoking.
     */
    public JSONLint same(Object defValue, String... path) {
        rules.add(new Equal(defValue, path));
        return this;
    }

    /**
     * Check whether the type is correct.
     *
     * @param path fetching by json path.
     * @param type the expected class of the value.
     * @return this, for chain invoking.
     */
    public JSONLint type(Class<?> type, String... path) {
        rules.add(new Type(type, path));
        return this;
    }

    private abstract static class Rule {
        final String[] paths;

        Rule(String[] paths) {
            this.paths = paths;
        }

        /**
         * Never reached with an empty path, because retrieve rejects empty paths first.
         */
        String tail() {
            return paths[paths.length - 1];
        }

        abstract boolean apply(JSONObject src);
    }

    private static class Equal extends Rule {
        final Object expect;

        Equal(Object expect, String... paths) {
            super(paths);
            this.expect = expect;
        }

        @Override
        boolean apply(JSONObject src) {
            Object result = src.opt(tail());
            // A string value is compared with the text of expect, so "1" matches the number 1.
            if (result instanceof String) {
                return result.equals(String.valueOf(expect));
            } else {
                // JSON null is read as JSONObject.NULL, so a null expect matches only a missing
                // key. Numbers compare by class as well, so Integer 1 does not equal Long 1.
                return (expect == null && result == null) ||
                        ((expect != null) && expect.equals(result));
            }
        }
    }

    private static class Exist extends Rule {
        Exist(String[] paths) {
            super(paths);
        }

        @Override
        public boolean apply(JSONObject src) {
            // A key set to JSON null still exists, because opt returns JSONObject.NULL for it.
            return src.opt(tail()) != null;
        }
    }

    private static class NotEmpty extends Rule {
        NotEmpty(String[] paths) {
            super(paths);
        }

        @Override
        public boolean apply(JSONObject src) {
            Object result = src.opt(tail());
            if (result == null) {
                return false;
            }
            if (result instanceof String) {
                String strRes = String.valueOf(result);
                return !TextUtils.isEmpty(strRes);
            } else if (result instanceof JSONArray) {
                return ((JSONArray) result).length() > 0;
            }
            // Numbers, booleans, JSON null and any JSONObject, even an empty one, count as
            // non-empty.
            return true;
        }
    }

    private static class Type extends Rule {
        private final Class<?> mType;

        Type(Class<?> type, String[] paths) {
            super(paths);
            this.mType = type;
        }

        @Override
        public boolean apply(JSONObject src) {
            Object result = src.opt(tail());
            // A missing key gives false.
            return mType.isInstance(result);
        }
    }

}
