package cn.m4399.giab.demo.giab;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.demo.MainActivity;
import cn.m4399.giab.demo.R;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SE tab of the demo's pay page, from the demo's start and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTabsTest {

    /**
     * The demo started with the given stored user (none if null) and app ("0" game, "1" game box),
     * as after an earlier login and settings, and switched to its pay page by the drawer menu.
     */
    public static MainActivity startOnPayPage(String uid, String app) {
        Fixtures.init();
        if (uid != null) {
            storeUser(uid);
        }
        setting("key_default_app", app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.demo_main_navigation);
        navigation.getMenu().performIdentifierAction(R.id.nav_main, 0);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The tab of the given class on the pay page.
     */
    public static <T extends Fragment> T tab(MainActivity activity, Class<T> cls) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof ModeTabsFragment) {
                for (Fragment tab : page.getChildFragmentManager().getFragments()) {
                    if (cls.isInstance(tab)) {
                        return cls.cast(tab);
                    }
                }
            }
        }
        throw new AssertionError("No tab " + cls.getSimpleName());
    }

    /**
     * Stores a signed-in user, as the login and user test pages do.
     */
    private static void storeUser(String id) {
        UserProvider user = new UserProvider();
        user.id = id;
        user.name = "tester" + id;
        user.nick = "Tester";
        user.accessToken = "token-" + id;
        user.store();
    }

    public static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, value).commit();
    }

    private static void pay(TabSeFragment se, String money) {
        ((TextView) se.getView().findViewById(R.id.edt_money)).setText(money);
        se.getView().findViewById(R.id.btn_recharge).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void seTabOpensRechargeScreenAndShowsItsResult() {
        setting("key_default_theme", "1");
        MainActivity activity = startOnPayPage("1001", "0");
        TabSeFragment se = tab(activity, TabSeFragment.class);
        ((CheckBox) se.getView().findViewById(R.id.check_given_commodity)).setChecked(true);
        ((TextView) se.getView().findViewById(R.id.edt_commodity)).setText("Gems");
        pay(se, "20");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GiabActivity.class.getName(), intent.getComponent().getClassName());
        Giab giab = ApiRecharge.singleton().giab();
        assertEquals(Giab.Mode_SE, giab.mode());
        assertEquals("30012", giab.app().union());
        assertEquals("1001", giab.user().id());
        assertEquals(1, giab.config().theme());
        assertEquals(20, giab.order().money());
        assertEquals("Gems", giab.order().commodity());

        final GiabActivity screen = Robolectric.buildActivity(GiabActivity.class, intent).setup().get();
        Fixtures.await(() -> screen.getSupportFragmentManager()
                .findFragmentById(cn.m4399.giab.R.id.container_fragment) instanceof ChannelFragment);
        // Closing the screen before paying is a cancellation, code 1.
        screen.finish();
        ShadowLooper.idleMainLooper();
        assertEquals("【Demo】：1, " + activity.getString(cn.m4399.giab.R.string.status_cancelled_details),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * The PAD sheet leaves the game box's config cached for pads. A recharge for another app then
     * fetches its config twice (for the youbi balance and for the screen), and the first reply
     * must still find a config when the second request has just cleared it.
     */
    @Test
    public void seTabPaysAfterThePadSheet() {
        MainActivity activity = startOnPayPage("1003", "1");
        TabPadFragment pad = tab(activity, TabPadFragment.class);
        pad.getView().findViewById(R.id.btn_recharge).performClick();
        ShadowLooper.idleMainLooper();
        final DialogFragment sheet = (DialogFragment) pad.getFragmentManager()
                .findFragmentByTag("BottomSheetDialogFragment");
        Fixtures.await(() -> ((ListView) sheet.getView().findViewById(R.id.pad_sheet_channels))
                .getAdapter() != null);
        sheet.dismiss();

        setting("key_default_app", "0");
        pay(tab(activity, TabSeFragment.class), "20");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final GiabActivity screen = Robolectric.buildActivity(GiabActivity.class, intent).setup().get();
        Fixtures.await(() -> screen.getSupportFragmentManager()
                .findFragmentById(cn.m4399.giab.R.id.container_fragment) instanceof ChannelFragment);
        screen.finish();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("【Demo】：1, "));
    }

    @Test
    public void seTabShowsTheSdkRejections() {
        MainActivity activity = startOnPayPage(null, "0");
        TabSeFragment se = tab(activity, TabSeFragment.class);

        // Nobody logged in.
        pay(se, "20");
        assertEquals("【Demo】：30, " + activity.getString(cn.m4399.giab.R.string.error_user_invalid),
                ShadowToast.getTextOfLatestToast());

        storeUser("1001");
        pay(se, "0");
        assertEquals("【Demo】：5, " + activity.getString(cn.m4399.giab.R.string.error_money_exceed_limit),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
