/*
 * Shows a two-page pager, with TabSeFragment at position 0 and TabPadFragment at 1. A TabLayout is
 * linked to it, so tapping a tab and swiping move together.
 */
package cn.m4399.giab.demo.giab;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.fragment.BaseFragment;

/**
 * The pay page: a SE tab and a PAD tab.
 */
public class ModeTabsFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.demo_fragment_mode_tabs;
    }

    @Override
    protected void initView() {
        ViewPager pager = findViewById(R.id.demo_mode_pager);
        // Child fragments, since the tabs live inside this page.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 yields the PAD tab; getCount keeps positions to 0 and
                // 1.
                return position == 0 ? new TabSeFragment() : new TabPadFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.demo_tab_se : R.string.demo_tab_pad);
            }
        });

        TabLayout tabs = findViewById(R.id.demo_mode_tabs);
        // setupWithViewPager takes tab titles from getPageTitle, so its order must match getItem.
        tabs.setupWithViewPager(pager);
    }
}
