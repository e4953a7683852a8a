/*
 * Shows the name, key and union of the app returned by GiabApps.current(), and redraws them when
 * the default-app setting changes. BaseFragment calls initView while creating the view.
 * onViewCreated then adds a listener on the default SharedPreferences, and onDestroyView removes
 * it, so the listener is active only while the view exists.
 */
package cn.m4399.giab.demo.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.SettingActivity;
import cn.m4399.giab.demo.giab.GiabApps;

public class AppInfoFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_app_info;
    }

    @Override
    protected void initView() {
        GiabApp app = GiabApps.current().app;
        ((TextView) mRootView.findViewById(R.id.tv_game_name)).setText(app.name());
        ((TextView) mRootView.findViewById(R.id.tv_game_key)).setText(app.key());
        ((TextView) mRootView.findViewById(R.id.tv_game_union)).setText(app.union());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the default-app key triggers a redraw. initView calls GiabApps.current() again and
        // rewrites the three text views on the existing root view.
        if (key.equals(SettingActivity.KEY_DEFAULT_APP)) {
            initView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
}
