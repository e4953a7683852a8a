/*
 * Shows the settings screen built from the m4399_giab_preference XML and keeps the summaries of
 * its two list preferences in step with their stored values. onCreate looks up both preferences
 * and fills their summaries once. After that, a change listener on the default SharedPreferences
 * refreshes the matching summary whenever either key is written. The listener is registered in
 * onCreate and onResume and removed in onPause, so summaries update only while the screen is in
 * the foreground.
 */
package cn.m4399.giab.demo;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import cn.m4399.giab.api.GiabConfig;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String KEY_DEFAULT_APP = "key_default_app";
    public static final String KEY_DEFAULT_THEME = "key_default_theme";

    private ListPreference mDefaultAppPref;
    private ListPreference mDefaultThemePref;

    private SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * The stored theme value must be a numeric string, because parseInt throws on anything else.
     * Only GiabConfig.Theme_Orange gets the orange label, and every other number falls back to the
     * default label.
     */
    private void updateThemeSummary() {
        if (Integer.parseInt(mDefaultThemePref.getValue()) == GiabConfig.Theme_Orange) {
            mDefaultThemePref.setSummary("橙色主题");
        } else {
            mDefaultThemePref.setSummary("默认主题");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        addPreferencesFromResource(R.xml.m4399_giab_preference);

        mDefaultAppPref = (ListPreference) findPreference(KEY_DEFAULT_APP);
        // getEntry returns the display label that matches the current value, so the summary shows
        // the chosen app's label rather than its stored value.
        mDefaultAppPref.setSummary(mDefaultAppPref.getEntry());

        mDefaultThemePref = (ListPreference) findPreference(KEY_DEFAULT_THEME);
        updateThemeSummary();

        final SharedPreferences preferences = getDefaultSharedPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Default preferences are cached per file, so this reaches the same instance that was
        // registered in onCreate and onResume.
        getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(KEY_DEFAULT_APP)) {
            mDefaultAppPref.setSummary(mDefaultAppPref.getEntry());
        } else if (key.equals(KEY_DEFAULT_THEME)) {
            updateThemeSummary();
        }
    }
}
