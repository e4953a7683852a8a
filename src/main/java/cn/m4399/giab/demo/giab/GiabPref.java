package cn.m4399.giab.demo.giab;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m4399.giab.support.AlContext;

/**
 * The demo's own values, kept in the default shared preferences beside the settings screen's
 * choices. Reads the context set up by Giab.init, so it may only be used after that.
 */
public class GiabPref {
    private static SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(AlContext.appContext());
    }

    public static String get(String key, String def) {
        return getPref().getString(key, def);
    }

    public static void set(String key, String value) {
        getPref().edit().putString(key, value).apply();
    }

    public static int get(String key, int def) {
        return getPref().getInt(key, def);
    }

    public static void set(String key, int value) {
        getPref().edit().putInt(key, value).apply();
    }
}
