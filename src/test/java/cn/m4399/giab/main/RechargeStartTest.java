/*
 * Drives recharges from a plain AppCompatActivity host under Robolectric and checks what reaches
 * the game's callback. Each test builds a Giab through Fixtures and calls start on the host. Then
 * it either turns the Intent the host started into a GiabActivity (startUi), or waits for the
 * callback when no screen opens. The ApiRecharge singleton is shared state: a running recharge
 * rejects a second start, and login or logout changes the user it holds. StubServer.lastOrder is
 * read before and after a start to tell whether an order was posted.
 */
package cn.m4399.giab.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.channel.config.PayConfigFragment;
import cn.m4399.giab.spi.GiabMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting a recharge from a game's activity: the UI flow, the checks of GiabChecker, the user
 * switch during a recharge, and the route ApiRecharge.recharge chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeStartTest {
    /**
     * Rebuilt before every test, so started intents from one test never show up in the next one's
     * shadow.
     */
    private AppCompatActivity host;

    @Before
    public void setUp() {
        Fixtures.init();
        // setup() moves the host through create, start and resume, so it is a live activity that
        // can start others for a result.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Starts the UI flow and builds the GiabActivity the host asked for.
     */
    private ActivityController<GiabActivity> startUi(Giab giab) {
        // A source of its own makes the cached pay config of earlier recharges unusable, as on a
        // first start, so the flow opens on the config page.
        giab.order().source("sdkcore-" + System.nanoTime());
        // start only sends the host's intent; Robolectric does not launch the target, so the next
        // lines read it back and build the activity by hand.
        giab.start(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GiabActivity.class.getName(), intent.getComponent().getClassName());
        // The same start must also be recorded as a for-result launch with request code 311, the
        // code the host gets back in onActivityResult.
        assertEquals(311, started.requestCode);
        // Building from the intent the host sent gives GiabActivity the extras start put there;
        // setup() runs it to resumed so the first fragment is attached.
        return Robolectric.buildActivity(GiabActivity.class, intent).setup();
    }

    /**
     * Returns null while no fragment is in the container, so instanceof checks on it are simply
     * false then.
     */
    private static Fragment shown(GiabActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private String text(int id) {
        return host.getString(id);
    }

    @Test
    public void startOpensGiabActivityOnPayConfig() {
        Fixtures.Result result = new Fixtures.Result();
        Giab giab = Fixtures.giab(6, result);
        final GiabActivity activity = startUi(giab).get();
        // A fresh source forces the config page first; the checks below rely on that to wait for
        // the page to change.
        assertTrue(shown(activity) instanceof PayConfigFragment);

        // Starting another while it runs is rejected as a repeat, and the running one keeps its
        // place.
        Fixtures.Result repeat = new Fixtures.Result();
        Fixtures.giab(6, repeat).start(host);
        // The repeat is rejected during start itself, with code 5 and the repeat-call text, so no
        // waiting is needed before reading it.
        assertEquals(5, repeat.result.getCode());
        assertEquals(text(R.string.error_repeat_call), repeat.result.getMessage());
        // No second GiabActivity was asked for, and the singleton below still holds the first
        // Giab, so the running flow is untouched.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertSame(giab, ApiRecharge.singleton().giab());

        // The config arrives and the page moves on; closing before paying reports a cancel.
        awaitConfig(activity);
        activity.finish();
        // Closing before any payment gives code 1 with the cancelled details text, and isSuccess
        // is false.
        assertEquals(1, result.result.getCode());
        assertFalse(result.result.isSuccess());
        assertEquals(text(R.string.status_cancelled_details), result.result.getMessage());
    }

    @Test
    public void invalidInputReachesCallbackWithCheckerCode() {
        // Both strings are 33 characters long. The commodity of 32 characters at the channel-id
        // route is accepted, so 33 is just over that limit.
        String longMark = "m_123456789012345678901234567890x";
        String longCommodity = "G23456789012345678901234567890123";
        // Every case is one valid Giab with a single field broken, so each code and message below
        // can be traced to that one field.
        Giab[] invalid = {
                Fixtures.giab(6, null).app(null),
                Fixtures.giab(6, null).app(new GiabApp("", "30012", "Test game", null)),
                Fixtures.giab(6, null).user(null),
                Fixtures.giab(6, null).user(new GiabUser("1001", "tester", "")),
                Fixtures.giab(6, null).mark((String) null),
                Fixtures.giab(6, null).mark("bad mark"),
                Fixtures.giab(6, null).mark(longMark),
                Fixtures.giab(6, null).order(new GiabOrder(0)),
                Fixtures.giab(6, null).order(new GiabOrder(50001)),
                Fixtures.giab(6, null).order(new GiabOrder(6).commodity(longCommodity)),
        };
        // Parallel to invalid: only the two user cases (index 2 and 3) give 30; every app, mark,
        // money and commodity case gives 5.
        int[] codes = {5, 5, 30, 30, 5, 5, 5, 5, 5, 5};
        String[] messages = {
                text(R.string.error_app_invalid),
                text(R.string.error_app_invalid),
                text(R.string.error_user_invalid),
                text(R.string.error_user_invalid),
                text(R.string.error_mark_invalid),
                host.getString(R.string.error_mark_contains_illegal_char, ' '),
                text(R.string.error_mark_length_exceed),
                text(R.string.error_money_exceed_limit),
                text(R.string.error_money_exceed_limit),
                text(R.string.error_commodity_length_exceed),
        };
        // A new Result per case keeps an earlier failure from satisfying a later case's asserts.
        for (int i = 0; i < invalid.length; i++) {
            Fixtures.Result result = new Fixtures.Result();
            // The callback is attached before start because the checks report to it synchronously;
            // the result is read on the next line without waiting.
            invalid[i].callback(result).start(host);
            assertEquals("case " + i, codes[i], result.result.getCode());
            assertFalse("case " + i, result.result.isSuccess());
            assertEquals("case " + i, messages[i], result.result.getMessage());
            // The callback gets back the very GiabOrder object held by the Giab, not a copy.
            assertSame("case " + i, invalid[i].order(), result.order);
        }
        // None of the ten invalid starts launched an activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void userLoginAndLogoutChangeTheRechargeUser() {
        ActivityController<GiabActivity> controller = startUi(Fixtures.giab(6, new Fixtures.Result()));
        // The user is switched only after the config page has moved on, so the recharge is running
        // and set up when login arrives.
        awaitConfig(controller.get());
        ApiRecharge recharge = ApiRecharge.singleton();

        GiabUser other = new GiabUser("2002", "other", "token-2002");
        Giab.onUserLogin(other);
        // A login during a recharge replaces the user inside the singleton's Giab, and the
        // recharge stays ready.
        assertSame(other, recharge.giab().user());
        assertTrue(recharge.isReady());

        // Logged out, the recharge is no longer usable and the screen closes when it comes back.
        Giab.onUserLogout();
        // After logout the user is an isNull object rather than a null reference, so user() can
        // still be called on it.
        assertTrue(recharge.giab().user().isNull());
        // The pause and resume cycle is what lets the screen notice the logout; after it the
        // activity is finishing and the singleton holds no Giab.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertNull(recharge.giab());
    }

    @Test
    public void rechargeRouteFollowsChannelChoice() {
        // Channel id (taking priority over a memo): no UI, an order is posted, then paid in the
        // channel, whose stand-in cancels. Money and commodity are at their upper limits.
        final Fixtures.Result byId = new Fixtures.Result();
        // Snapshot of the last posted order; a different value afterwards proves this start posted
        // a new one.
        String before = StubServer.lastOrder();
        // 50000 and a 32-character commodity are both accepted here, while 50001 and 33 characters
        // were rejected above. The later id-only channel call comes after the memo one.
        Fixtures.giab(6, byId).order(new GiabOrder(50000).commodity("G2345678901234567890123456789012"))
                .channel("77", "memo").channel("77").start(host);
        // No activity is started on this route, so the test can only wait for the callback.
        awaitResult(byId);
        assertNull(shadowOf(host).getNextStartedActivity());
        // The id route posted an order, and the channel payment then ended as a cancel with code
        // 1.
        assertNotEquals(before, StubServer.lastOrder());
        assertEquals(1, byId.result.getCode());
        assertEquals(text(R.string.status_cancelled_details), byId.result.getMessage());

        // Channel memo: no UI and no order post; the channel's own no-UI pay runs and cancels.
        final Fixtures.Result byMemo = new Fixtures.Result();
        before = StubServer.lastOrder();
        // The memo here is an order string with out_trade_no; lastOrder stays equal below, so
        // nothing was posted to the server.
        Fixtures.giab(1, byMemo).channel("77", "out_trade_no=\"1\"").start(host);
        awaitResult(byMemo);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(before, StubServer.lastOrder());
        assertEquals(1, byMemo.result.getCode());
        assertFalse(byMemo.result.isSuccess());
        assertEquals(text(R.string.status_cancelled_details), byMemo.result.getMessage());

        // The memo route takes a static mark only.
        Fixtures.Result markerMemo = new Fixtures.Result();
        // The mark is cleared first and then set to a GiabMarker, so the memo route's check meets
        // a marker rather than a static mark.
        Fixtures.giab(6, markerMemo).mark((String) null).mark(new GiabMarker() {
            @Override
            public void asyncCreate(Map<String, String> extra, OnMarkCreatedListener callback) {
            }

            @Override
            public Map<String, String> getExtraData() {
                return null;
            }
        }).channel("77", "memo").start(host);
        // Read without waiting: the static-only rejection is code 5 and reaches the callback
        // during start.
        assertEquals(5, markerMemo.result.getCode());
        assertEquals(text(R.string.error_mark_static_only), markerMemo.result.getMessage());
    }

    /**
     * Waits through Fixtures.await until the container shows anything but PayConfigFragment,
     * including no fragment at all.
     */
    private static void awaitConfig(final GiabActivity activity) {
        Fixtures.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(shown(activity) instanceof PayConfigFragment);
            }
        });
    }

    /**
     * Ends once the callback has stored a result; code and message are read only after that.
     */
    private static void awaitResult(final Fixtures.Result result) {
        Fixtures.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.result != null;
            }
        });
    }
}
