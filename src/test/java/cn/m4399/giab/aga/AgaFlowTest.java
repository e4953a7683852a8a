/*
 * Drives the SDK's real-name step under Robolectric: each test makes StubServer answer an order
 * with idcard_none, waits on the main looper for the IdSubmitDialog, then works the dialog and
 * checks what is posted and which code reaches the callback. payIntoIdDialog walks the SE path
 * through ChannelFlow and leaves mActivity set, so finishRecharge and tearDown can close that
 * screen. The pad test instead starts Giab on a bare FragmentActivity. The external id poster is
 * process-wide, so it is cleared before and after each test; one left set would replace the dialog
 * in the next test.
 */
package cn.m4399.giab.aga;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.channel.ChannelFlow;
import cn.m4399.giab.main.GiabActivity;
import cn.m4399.giab.spi.GiabIdPoster;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.app.HtmlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The real-name step: an order post answered with idcard_none opens the ID dialog, whose result
 * re-posts the order (SE) or ends the pad recharge with code 33.
 */
@RunWith(RobolectricTestRunner.class)
public class AgaFlowTest {
    /**
     * Part of the security page's address; tests check that a chosen URL contains it, and whether
     * the backup marker follows it.
     */
    private static final String SECURITY_PAGE = "paysdk.example/paysdk/security.html";
    /**
     * Shared by the SE tests through Fixtures.giab; its result stays null until the recharge ends,
     * which finishRecharge waits on.
     */
    private final Fixtures.Result mResult = new Fixtures.Result();
    /**
     * Set only by payIntoIdDialog; it stays null in the pad test, which tearDown then skips.
     */
    private GiabActivity mActivity;

    @Before
    public void setUp() {
        Fixtures.init();
        // The demo's pad page sets a process-wide poster; these tests use the SDK's own dialog.
        Giab.setExternalIdPoster(null);
    }

    @After
    public void tearDown() {
        Giab.setExternalIdPoster(null);
        // Tests that already reached finishRecharge have finished the screen, so isFinishing keeps
        // it from being finished twice.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the pad recharge starts from
     * a live caller activity.
     */
    private static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static IdSubmitDialog idDialog() {
        // The latest dialog may be some other dialog or one already dismissed; both give null, so
        // await keeps looping until the ID dialog shows.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof IdSubmitDialog && d.isShowing() ? (IdSubmitDialog) d : null;
    }

    /**
     * An SE recharge: choose Alipay, pay, and the stand-in answers the order with idcard_none.
     */
    private IdSubmitDialog payIntoIdDialog() {
        // Channel "77" is picked first, and the order stat is queued only then, just before
        // confirm, so the order post is what gets idcard_none.
        ChannelFlow flow = new ChannelFlow().start(Fixtures.giab(10, mResult));
        mActivity = flow.screen;
        flow.tile("77").performClick();

        StubServer.nextOrderStat("idcard_none");
        mActivity.findViewById(R.id.btn_confirm).performClick();
        Fixtures.await(() -> idDialog() != null);
        return idDialog();
    }

    private static void fill(Dialog d, String name, String serial) {
        ((EditText) d.findViewById(R.id.aga_name_editor)).setText(name);
        ((EditText) d.findViewById(R.id.aga_serial_editor)).setText(serial);
    }

    /**
     * Enabled only if all three hold: the button is clickable, its label is enabled, and the label
     * is fully opaque (an alpha below 1 fails).
     */
    private static boolean submitEnabled(Dialog d) {
        View label = d.findViewById(R.id.aga_tv_positive);
        return d.findViewById(R.id.aga_btn_positive).isClickable() && label.isEnabled()
                && label.getAlpha() == 1f;
    }

    /**
     * The callback's result is set only once the finished screen ends the recharge, so this waits
     * for it on the main looper.
     */
    private void finishRecharge() {
        mActivity.finish();
        Fixtures.await(() -> mResult.result != null);
    }

    @Test
    public void submittedIdRepostsTheSeOrder() {
        // Taken before paying, so the wait at the end can tell that an order was posted again
        // after the id submit.
        final String before = StubServer.lastOrder();
        final IdSubmitDialog d = payIntoIdDialog();
        // The help entry shows the reply's msg and opens the first reachable security URL.
        TextView help = d.findViewById(R.id.aga_help_entry);
        assertEquals(View.VISIBLE, help.getVisibility());
        // Focusing the help entry opens the help page, which is then found by its FeedbackFragment
        // tag.
        help.requestFocus();
        Fixtures.await(() -> mActivity.getSupportFragmentManager()
                .findFragmentByTag(FeedbackFragment.class.getName()) != null);
        Fragment page = mActivity.getSupportFragmentManager()
                .findFragmentByTag(FeedbackFragment.class.getName());
        String url = page.getArguments().getString(HtmlFragment.KEY_ENTRY_URL);
        // Nothing here makes the first URL fail, so no backup address may be chosen.
        assertTrue(url, url.contains(SECURITY_PAGE) && !url.contains("backup"));
        assertEquals(help.getText().toString(),
                page.getArguments().getString(HtmlFragment.KEY_FRAGMENT_TITLE));
        ((HtmlFragment) page).dismissAllowingStateLoss();

        // A lower-case check letter is sent upper-cased; the stand-in accepts only "X".
        fill(d, "Tester", "11010119900307123x");
        d.findViewById(R.id.aga_btn_positive).performClick();
        // Both must hold: the dialog has closed, and a new order has replaced the one taken at the
        // start.
        Fixtures.await(() -> !d.isShowing() && !before.equals(StubServer.lastOrder()));
        finishRecharge();
    }

    @Test
    public void cancelledIdDialogPostsNothingAndTheRechargeEndsCancelled() {
        final String before = StubServer.lastOrder();
        final IdSubmitDialog d = payIntoIdDialog();
        // Cancel returns to the confirm screen and posts nothing, so lastOrder must still equal
        // the value taken before paying.
        d.findViewById(R.id.aga_btn_negative).performClick();
        Fixtures.await(() -> !d.isShowing());
        assertTrue(mActivity.findViewById(R.id.btn_confirm).isShown());
        finishRecharge();
        assertEquals(GiabResult.CANCELLED, mResult.result.getCode());
        assertEquals(before, StubServer.lastOrder());
    }

    @Test
    public void padRechargeEndsWithCode33() {
        // The channel is set on the Giab itself, so the dialog appears with no channel page to
        // click through.
        GiabApp box = new GiabApp("120089", "43998", "Game box", "wx0123456789abcdef");
        StubServer.nextOrderStat("idcard_none");
        new Giab().mode(Giab.Mode_PAD).app(box).user(Fixtures.user()).channel("77")
                .mark("mark_" + System.nanoTime()).order(new GiabOrder(10).commodity("Gold"))
                .callback(mResult).start(host());
        Fixtures.await(() -> idDialog() != null);
        IdSubmitDialog d = idDialog();
        fill(d, "Tester", "110101199003071234");
        d.findViewById(R.id.aga_btn_positive).performClick();
        Fixtures.await(() -> mResult.result != null);
        // PAD_INTERUPTED is the code 33 of the class comment; the dialog must have closed as the
        // recharge ended.
        assertEquals(GiabResult.PAD_INTERUPTED, mResult.result.getCode());
        assertFalse(d.isShowing());

        // An external id poster takes over from the dialog and reports through onIdPosted.
        final Fixtures.Result external = new Fixtures.Result();
        // An array so the anonymous poster can set the flag.
        final boolean[] posted = {false};
        Giab.setExternalIdPoster(new GiabIdPoster() {
            @Override
            public void doPost(android.app.Activity activity) {
                posted[0] = true;
                // Reporting through onIdPosted is what lets this recharge end with code 33, as the
                // dialog's submit did.
                Giab.onIdPosted();
            }
        });
        StubServer.nextOrderStat("idcard_none");
        new Giab().mode(Giab.Mode_PAD).app(box).user(Fixtures.user()).channel("77")
                .mark("mark_" + System.nanoTime()).order(new GiabOrder(10).commodity("Gold"))
                .callback(external).start(host());
        Fixtures.await(() -> external.result != null);
        assertTrue(posted[0]);
        assertEquals(GiabResult.PAD_INTERUPTED, external.result.getCode());
    }

    @Test
    public void idDialogInputRules() {
        final IdSubmitDialog d = payIntoIdDialog();
        EditText name = d.findViewById(R.id.aga_name_editor);
        View clearName = d.findViewById(R.id.aga_ivBtn_clear_name);
        // Both fields start empty, so submit starts disabled.
        assertFalse(submitEnabled(d));

        fill(d, "Tester", "");
        assertFalse(submitEnabled(d));
        fill(d, "", "110101199003071234");
        assertFalse(submitEnabled(d));
        fill(d, "Tester", "110101199003071234");
        assertTrue(submitEnabled(d));

        // The focused field's clear button empties it, and submit is disabled again.
        name.requestFocus();
        // The name field has focus and holds text, so its clear button is enabled.
        assertTrue(clearName.isEnabled());
        clearName.performClick();
        assertEquals("", name.getText().toString());
        assertFalse(submitEnabled(d));

        // Back does not close it.
        d.onBackPressed();
        // A dialog that closed on back would show as not showing here.
        assertTrue(d.isShowing());

        // A serial the server rejects keeps the dialog open with the form usable again.
        fill(d, "Tester", "12345");
        d.findViewById(R.id.aga_btn_positive).performClick();
        // The progress ring shows while the serial is posted and is gone once the reply arrives;
        // only then is submit checked again.
        assertEquals(View.VISIBLE, d.findViewById(R.id.aga_id_iv_cpb).getVisibility());
        Fixtures.await(() -> d.findViewById(R.id.aga_id_iv_cpb).getVisibility() == View.GONE);
        assertTrue(d.isShowing());
        assertTrue(submitEnabled(d));

        // Cancel first so the dialog is closed before the screen finishes.
        d.findViewById(R.id.aga_btn_negative).performClick();
        finishRecharge();
    }

    @Test
    public void securityUrlFallsBackToTheBackup() {
        payIntoIdDialog();
        final String[] url = {null};
        // Only the next fetch of the security page fails, so provide turns to the backup address,
        // which ends in "&backup=1".
        StubServer.failNext(SECURITY_PAGE);
        SecurityUrlProvider.provide(mActivity, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                url[0] = result.data();
            }
        });
        // The listener's data stays null until provide answers, so the wait ends on its first
        // answer.
        Fixtures.await(() -> url[0] != null);
        assertTrue(url[0], url[0].contains(SECURITY_PAGE) && url[0].endsWith("&backup=1"));
        finishRecharge();
    }
}
