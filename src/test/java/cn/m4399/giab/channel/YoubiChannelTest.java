/*
 * Drives the youbi channel "0" through ChannelFlow: awaitBalance waits until the tile shows the
 * balance, and the tests then pay with youbi and check the status page, a toast or the captcha
 * dialog. payForCaptcha sets the server's next order stat to "request_unusual" before confirming,
 * so the order that tap posts brings up an OrderCaptcha, and answer types into that dialog and
 * waits for its verdict. Each flow is closed and the count close() returns is checked.
 */
package cn.m4399.giab.channel;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.order.OrderCaptcha;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The youbi channel "0": balance on its tile, exchange, balance check, captcha.
 */
@RunWith(RobolectricTestRunner.class)
public class YoubiChannelTest {

    /**
     * Waits for the tile to show the stand-in's balance (1000): the tile reads it again after a
     * delay (the clock is moved on), and a tap fetches it if still unknown.
     */
    private static void awaitBalance(ChannelFlow flow) {
        // The balance is passed as 1000.0, a double, so the expected text is formatted as the tile
        // formats it; contentEquals then compares it with the TextView's CharSequence.
        String balance = flow.screen.getString(R.string.youbi_balance_formatter, 1000.0);
        String toRefresh = flow.screen.getString(R.string.youbi_balance_to_refresh);
        TextView name = flow.tile("0").findViewById(R.id.tv_channel_name);
        Fixtures.await(() -> {
            if (toRefresh.contentEquals(name.getText())) {
                flow.tile("0").performClick();
            }
            // Each round moves the main looper on by 200 ms, so the tile's delayed re-read can
            // run; without it the wait would never see the balance.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return balance.contentEquals(name.getText());
        });
    }

    /**
     * The stat is set before the confirm tap because it applies to the order that tap posts. The
     * method returns only once the captcha image is set, so answers are never typed into a captcha
     * whose image has not arrived.
     */
    private static OrderCaptcha payForCaptcha(ChannelFlow flow) {
        awaitBalance(flow);
        flow.tile("0").performClick();
        StubServer.nextOrderStat("request_unusual");
        flow.tap(R.id.btn_confirm);
        Fixtures.await(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptcha);
        OrderCaptcha captcha = (OrderCaptcha) ShadowDialog.getLatestDialog();
        Fixtures.await(() -> ((ImageView) captcha.findViewById(R.id.iv_captcha)).getDrawable() != null);
        return captcha;
    }

    private static String answer(OrderCaptcha captcha, String text) {
        TextView result = captcha.findViewById(R.id.tv_validate_result);
        String validating = captcha.getContext().getString(R.string.captcha_msg_validate_captcha);
        ((EditText) captcha.findViewById(R.id.edt_input_captcha)).setText(text);
        captcha.findViewById(R.id.btn_positive).performClick();
        // Either condition ends the wait, so the helper serves an answer that closes the dialog as
        // well as one that leaves a message in it.
        Fixtures.await(() -> !captcha.isShowing() || !validating.contentEquals(result.getText()));
        return result.getText().toString();
    }

    @Test
    public void tileShowsBalanceAndYoubiExchangesOnlyWhatItCovers() {
        ChannelFlow flow = new ChannelFlow().start(10);
        awaitBalance(flow);
        flow.tile("0").performClick();
        flow.tap(R.id.btn_confirm);
        // The stand-in's exchange leaves the order unpaid (order_stat 0): processing.
        assertEquals(flow.screen.getString(R.string.status_processing_subject), flow.awaitStatus());
        // The flow that reached the processing page reports 2 on close; the flows that stayed on
        // the channel page report 1.
        assertEquals(2, flow.close());

        // Youbi, used last, is chosen again, also for more than the balance.
        ChannelFlow poor = new ChannelFlow().start(2000);
        awaitBalance(poor);
        // With an order of 2000 the 1000 balance falls short, so this message is expected twice:
        // on the tile tap and again on confirm.
        String notAffordable = poor.screen.getString(R.string.impl_youbi_not_affordable);
        poor.tile("0").performClick();
        assertEquals(notAffordable, ShadowToast.getTextOfLatestToast());
        // Clearing the toasts proves the confirm tap raised the message anew, not the earlier tile
        // tap.
        ShadowToast.reset();
        poor.tap(R.id.btn_confirm);
        assertEquals(notAffordable, ShadowToast.getTextOfLatestToast());
        assertTrue(poor.top() instanceof ChannelFragment);
        assertEquals(1, poor.close());
    }

    @Test
    public void captchaGuardsAnUnusualExchange() {
        ChannelFlow flow = new ChannelFlow().start(10);
        OrderCaptcha captcha = payForCaptcha(flow);
        // A two-character answer is turned down with the local failure message.
        assertEquals(flow.screen.getString(R.string.captcha_msg_validate_failed_local), answer(captcha, "12"));
        String right = StubServer.lastCaptcha();
        // Picks a wrong answer that surely differs from the right one: "1111" when the right one
        // is "0000", else "0000". The dialog must stay open after it.
        answer(captcha, right.equals("0000") ? "1111" : "0000");
        assertTrue(captcha.isShowing());
        answer(captcha, right);
        assertEquals(flow.screen.getString(R.string.status_processing_subject), flow.awaitStatus());
        assertEquals(2, flow.close());

        // Cancelling the captcha cancels the order.
        ChannelFlow evaded = new ChannelFlow().start(10);
        // Tapping the negative button instead of answering must end on the cancelled page.
        payForCaptcha(evaded).findViewById(R.id.btn_negative).performClick();
        assertEquals(evaded.screen.getString(R.string.status_cancelled_subject), evaded.awaitStatus());
        assertEquals(1, evaded.close());
    }
}
