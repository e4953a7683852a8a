package cn.m4399.giab.demo;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.demo.fragment.FragmentAdapter;

/**
 * The demo's start: the pages of FragmentAdapter in a pager, chosen from a navigation drawer, and
 * the settings in the options menu.
 */
public class MainActivity extends AppCompatActivity {
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is set up before super.onCreate, which may restore pages: the demo's
        // preferences and all requests go through the context given here. Theme values "0"/"1"
        // are GiabConfig.Theme_Default/Theme_Orange.
        String theme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(SettingActivity.KEY_DEFAULT_THEME, "0");
        Giab.init(new GiabConfig()
                .appContext(getApplicationContext())
                .theme(Integer.parseInt(theme)));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_main);

        final DrawerLayout drawer = findViewById(R.id.demo_main_drawer);
        final ViewPager pager = findViewById(R.id.demo_main_pager);
        final NavigationView navigation = findViewById(R.id.demo_main_navigation);

        pager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        navigation.setCheckedItem(FragmentAdapter.PAGES[pager.getCurrentItem()].mid);
        // Swiping the pager moves the checked item along.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                navigation.setCheckedItem(FragmentAdapter.PAGES[position].mid);
            }
        });
        navigation.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        for (int i = 0; i < FragmentAdapter.PAGES.length; i++) {
                            if (FragmentAdapter.PAGES[i].mid == item.getItemId()) {
                                pager.setCurrentItem(i);
                            }
                        }
                        drawer.closeDrawers();
                        return true;
                    }
                });

        mDrawerToggle = new ActionBarDrawerToggle(this, drawer,
                R.string.demo_drawer_open, R.string.demo_drawer_close);
        drawer.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.demo_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button and opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.demo_action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
