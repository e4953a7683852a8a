/*
 * Keeps settings in one private SharedPreferences file, storing every entry under its key
 * encrypted by Crypt.desEncrypt; string values are encrypted too, while boolean and int values are
 * stored as is. Lookups re-encrypt the caller's key, which finds the entry because desEncrypt maps
 * equal input to equal output, and fall back to the given default when the entry is absent.
 */
package cn.m4399.giab.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.security.Crypt;

/**
 * Persists values in shared preferences under DES-encrypted keys.
 */
public class SdkPreference {
    public static void clear(String key) {
        getPref().edit().remove(Crypt.desEncrypt(key)).apply();
    }

    public static String get(String key, String def) {
        key = Crypt.desEncrypt(key);
        String value = null;
        if (getPref().contains(key)) {
            value = getPref().getString(key, null);
            if (value != null) {
                value = Crypt.desDecrypt(value);
            }
        }
        return value != null ? value : def;
    }

    private static SharedPreferences getPref() {
        // The file name is the package string with dots replaced by underscores, "cn_m4399_giab".
        String tag = "cn.m4399.giab".replaceAll("\\.", "_");
        return AlContext.appContext().getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    public static void set(String key, String value) {
        key = Crypt.desEncrypt(key);
        value = Crypt.desEncrypt(value);
        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // right after set sees the new value.
        getPref().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        key = Crypt.desEncrypt(key);
        getPref().edit().putBoolean(key, value).apply();
    }

    public static boolean get(String key, boolean def) {
        key = Crypt.desEncrypt(key);
        if (getPref().contains(key)) {
            return getPref().getBoolean(key, def);
        }
        return def;
    }

    public static void set(String key, int value) {
        key = Crypt.desEncrypt(key);
        getPref().edit().putInt(key, value).apply();
    }

    public static int get(String key, int def) {
        key = Crypt.desEncrypt(key);
        if (getPref().contains(key)) {
            return getPref().getInt(key, def);
        }
        return def;
    }
}
