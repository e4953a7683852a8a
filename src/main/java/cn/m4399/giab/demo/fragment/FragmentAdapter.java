/*
 * Supplies the pager's pages from the fixed PAGES table, which pairs a menu id with a fragment
 * class for each position. The constructor creates one instance of every class up front. getItem
 * hands back that same instance for its position, so page order follows table order.
 */
package cn.m4399.giab.demo.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.giab.ModeTabsFragment;

public class FragmentAdapter extends FragmentStatePagerAdapter {

    public final static FragmentHolder[] PAGES = {
            new FragmentHolder(R.id.nav_user_test, UserTestFragment.class),
            new FragmentHolder(R.id.nav_main, ModeTabsFragment.class),
            new FragmentHolder(R.id.nav_login, LoginFragment.class),
            new FragmentHolder(R.id.nav_device, DeviceFragment.class),
            new FragmentHolder(R.id.nav_game_info, AppInfoFragment.class),
            new FragmentHolder(R.id.nav_feedback, FaqFragment.class)
    };

    private final BaseFragment[] mFragmentsStack = new BaseFragment[PAGES.length];

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
        for (int i = 0; i < PAGES.length; i++) {
            try {
                // newInstance needs a public no-argument constructor. If it fails, the stack trace
                // is printed and that slot of mFragmentsStack stays null.
                mFragmentsStack[i] = PAGES[i].clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return mFragmentsStack.length;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentsStack[position];
    }

    /**
     * Immutable pairing of a menu resource id with a BaseFragment subclass.
     */
    public final static class FragmentHolder {
        public final int mid;
        public final Class<? extends BaseFragment> clazz;

        public FragmentHolder(int mid, Class<? extends BaseFragment> clazz) {
            this.mid = mid;
            this.clazz = clazz;
        }
    }
}
