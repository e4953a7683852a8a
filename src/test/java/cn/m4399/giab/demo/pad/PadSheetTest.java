package cn.m4399.giab.demo.pad;

import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.demo.MainActivity;
import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.giab.TabPadFragment;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabPref;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static cn.m4399.giab.demo.giab.PayTabsTest.startOnPayPage;
import static cn.m4399.giab.demo.giab.PayTabsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PAD tab of the demo's pay page: the channel sheet, paying without the SDK's screen, and the
 * "continue" memento.
 */
@RunWith(RobolectricTestRunner.class)
public class PadSheetTest {

    public static ChannelDialog openSheet(TabPadFragment pad) {
        ShadowLooper.idleMainLooper();
        final ChannelDialog sheet = (ChannelDialog) pad.getFragmentManager()
                .findFragmentByTag("BottomSheetDialogFragment");
        assertNotNull(sheet);
        final ListView list = sheet.getView().findViewById(R.id.pad_sheet_channels);
        Fixtures.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return sheet;
    }

    public static String awaitToast() {
        Fixtures.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Taps the tab's button while a memento is reusable and answers its question.
     */
    private static void choose(TextView button, int which) {
        button.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        choice.getButton(which).performClick();
    }

    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void padSheetPaysTheChosenChannelAndContinueRestartsIt() {
        MainActivity activity = startOnPayPage("1002", "1");
        // The channel of the last successful payment is the recommended one.
        GiabPref.saveChannelId("39");
        String cancelled = "【Demo】：1, " + activity.getString(cn.m4399.giab.R.string.status_cancelled_details);

        TabPadFragment pad = tab(activity, TabPadFragment.class);
        TextView button = pad.getView().findViewById(R.id.btn_recharge);
        assertEquals(activity.getString(R.string.giab_action_pay), button.getText().toString());
        button.performClick();
        ChannelDialog sheet = openSheet(pad);
        View root = sheet.getView();

        // The stand-in's channels in rank order; youbi is in maintenance for the game box.
        ListView list = root.findViewById(R.id.pad_sheet_channels);
        String[] ids = {"77", "54", "55", "39", "222", "0"};
        assertEquals(ids.length, list.getCount());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], ((GiabModel.Channel) list.getItemAtPosition(i)).id);
            assertEquals(i < 5, list.getAdapter().isEnabled(i));
        }
        assertEquals(0.5f, list.getChildAt(5).getAlpha(), 0);
        assertEquals(3, list.getCheckedItemPosition());
        long imageThreads = volleyDispatchers();

        // The config marks the protocol as agreed: the tick is on and hidden, the text links it.
        CheckBox tick = root.findViewById(R.id.pad_sheet_protocol_indicator);
        assertTrue(tick.isChecked());
        assertEquals(View.GONE, tick.getVisibility());
        CharSequence protocol = ((TextView) root.findViewById(R.id.pad_sheet_protocol_text)).getText();
        URLSpan[] links = ((Spanned) protocol).getSpans(0, protocol.length(), URLSpan.class);
        assertEquals("https://api.example/paysdk/protocol.html", links[0].getURL());

        // Choose Alipay and pay: an order is posted, no SDK screen opens, and the Alipay
        // stand-in's cancellation comes back.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(0, list.getCheckedItemPosition());
        String before = StubServer.lastOrder();
        root.findViewById(R.id.btn_recharge).performClick();
        assertEquals(cancelled, awaitToast());
        String order = StubServer.lastOrder();
        assertNotEquals(before, order);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Giab saved = GiabCareTaker.query(TabPadFragment.KEY_COMMODITY_ID, "1002").restore();
        assertEquals("77", saved.channelId());
        assertEquals(Giab.Mode_PAD, saved.mode());

        // Closing the sheet turns the tab's button into "continue".
        sheet.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.pad_action_pay_continue), button.getText().toString());

        // "Continue" restarts the saved Giab, which posts its order again.
        choose(button, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(cancelled, awaitToast());
        assertSame(saved, ApiRecharge.singleton().giab());
        assertNotEquals(order, StubServer.lastOrder());

        // "New" opens the sheet again; its icons load on the same threads. With the recommended
        // channel in maintenance, the first usable one is checked.
        GiabPref.saveChannelId("0");
        choose(button, AlertDialog.BUTTON_POSITIVE);
        ChannelDialog again = openSheet(pad);
        assertNotSame(sheet, again);
        assertEquals(imageThreads, volleyDispatchers());
        assertEquals(0, ((ListView) again.getView().findViewById(R.id.pad_sheet_channels)).getCheckedItemPosition());
        again.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void padSheetShowsTheSdkRejectionWithoutUser() {
        MainActivity activity = startOnPayPage(null, "1");
        TabPadFragment pad = tab(activity, TabPadFragment.class);
        pad.getView().findViewById(R.id.btn_recharge).performClick();
        ChannelDialog sheet = openSheet(pad);

        String before = StubServer.lastOrder();
        sheet.getView().findViewById(R.id.btn_recharge).performClick();
        assertEquals("【Demo】：30, " + activity.getString(cn.m4399.giab.R.string.error_user_invalid),
                awaitToast());
        assertEquals(before, StubServer.lastOrder());
        sheet.dismiss();
        ShadowLooper.idleMainLooper();
    }
}
