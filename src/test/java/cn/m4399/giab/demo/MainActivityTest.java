/*
 * Robolectric tests of the demo's MainActivity: the drawer menu switching the ViewPager's pages,
 * the data on the device, game-info and feedback pages, and the settings screen's summaries.
 * Changing the default app in settings must redraw the game-info page of the still-open main
 * activity. start builds a fully set-up activity, and select fires a drawer item and then runs the
 * main looper so the switch completes before assertions.
 */
package cn.m4399.giab.demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.demo.fragment.FragmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TextView text(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private void select(MainActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.demo_main_navigation);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        // The page switch and view updates can be posted to the main looper; idling runs them
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuSwitchesToEachPage() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.demo_main_pager);
        Menu menu = ((NavigationView) activity.findViewById(R.id.demo_main_navigation)).getMenu();
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, menu.size());
        // Walks backwards so that each selection moves away from another page; starting at index 0
        // would select the page that is already current.
        for (int i = FragmentAdapter.PAGES.length - 1; i >= 0; i--) {
            select(activity, FragmentAdapter.PAGES[i].mid);
            assertEquals(i, pager.getCurrentItem());
        }
    }

    @Test
    public void pagesShowDeviceAppAndFaqData() {
        MainActivity activity = start();
        select(activity, R.id.nav_device);
        assertTrue(text(activity, R.id.textView11).getText().toString().contains("35"));

        select(activity, R.id.nav_game_info);
        String appName = text(activity, R.id.tv_game_name).getText().toString();
        assertTrue(appName.length() > 0);
        assertTrue(text(activity, R.id.tv_game_union).getText().length() > 0);

        select(activity, R.id.nav_feedback);
        LinearLayout faq = activity.findViewById(R.id.ll_faq_container);
        String[] pairs = activity.getResources().getStringArray(R.array.giab_demo_faq);
        // The FAQ array alternates question and answer, and each pair yields three child views: 4
        // strings make 2 pairs and 6 children, and child 1 shows the first answer, pairs[1].
        assertEquals(pairs.length / 2 * 3, faq.getChildCount());
        assertEquals(pairs[1], ((TextView) faq.getChildAt(1)).getText().toString());
    }

    @Test
    public void settingsKeepSummariesAndRedrawAppInfo() {
        MainActivity activity = start();
        select(activity, R.id.nav_game_info);
        TextView union = text(activity, R.id.tv_game_union);
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(SettingActivity.KEY_DEFAULT_APP, "0"));
        String before = union.getText().toString();

        shadowOf(activity).clickMenuItem(R.id.demo_action_settings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // Builds the settings screen from the captured intent, as the system would after the menu
        // click.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, next).setup();
        ListPreference app = (ListPreference) settings.get().findPreference(SettingActivity.KEY_DEFAULT_APP);
        ListPreference theme = (ListPreference) settings.get().findPreference(SettingActivity.KEY_DEFAULT_THEME);
        assertEquals(app.getEntry(), app.getSummary());
        assertEquals("默认主题", theme.getSummary());

        // Changing the values must update each summary to its new entry, and it must also redraw
        // the union on the main activity's game-info page to "43998".
        app.setValue("1");
        theme.setValue("1");
        assertEquals(app.getEntries()[1], app.getSummary());
        assertEquals("橙色主题", theme.getSummary());
        assertEquals("43998", union.getText().toString());
        assertTrue(!before.equals(union.getText().toString()));
    }
}
