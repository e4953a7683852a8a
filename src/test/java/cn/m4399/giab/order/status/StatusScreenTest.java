/*
 * Runs a card payment through ChannelFlow and checks the status screen it ends on, with links
 * opened through the Browser shadow named in @Config. StubServer decides the outcome: markPaid
 * before the pay page is followed gives the success screen, and nextOrderStat before payByCard
 * gives the failed screen. The tests then check what the callback gets: code 0 with the server's
 * prompt alone on success, and code 3 with the prompt put before the local details on failure.
 */
package cn.m4399.giab.order.status;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFlow;
import cn.m4399.giab.support.app.HtmlFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status screen after a card payment: success, and the abnormal screen with the server's tips,
 * help page and hotline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChannelFlow.Browser.class)
public class StatusScreenTest {

    @Test
    public void paidOrderShowsSuccessAndItsButtonCloses() throws Exception {
        // The flow is started before the pay page opens; the order it posts is the one
        // StubServer.lastOrder returns below.
        ChannelFlow flow = new ChannelFlow().start(10).payByCard("1234567890123456", "6543210987654321");
        Fixtures.await(() -> ChannelFlow.Browser.lastUrl().contains("/card/pay.html"));
        // The order is marked paid before the pay page is followed, so the status check that
        // follows finds it paid.
        StubServer.markPaid(StubServer.lastOrder());
        ChannelFlow.Browser.follow("/card/pay.html");

        flow.awaitStatus();
        // The equal-commodity line is the formatter filled with the commodity name "Gold".
        assertEquals(flow.screen.getString(R.string.status_equal_currency_formatter_2, "Gold"),
                flow.text(R.id.order_equal_commodity));
        // The redirect button finishes the screen and reports to the callback; the result is
        // waited for because it comes later.
        flow.find(R.id.btn_redirect).performClick();
        Fixtures.await(() -> flow.callback.result != null);
        assertTrue(flow.screen.isFinishing());
        assertEquals(0, flow.callback.result.getCode());
        // Unless the order failed, the server's prompt replaces the details.
        assertEquals("Payment received.", flow.callback.result.getMessage());
    }

    @Test
    public void failedOrderShowsServerTipsHelpPageAndHotline() {
        ChannelFlow flow = new ChannelFlow().start(10);
        // Set before payByCard so the order it posts takes the "mark_repeat" status and the screen
        // ends as failed.
        StubServer.nextOrderStat("mark_repeat");
        flow.payByCard("1234567890123456", "6543210987654321");
        assertEquals(flow.screen.getString(R.string.status_failed_subject), flow.awaitStatus());
        ViewGroup tips = (ViewGroup) flow.find(R.id.container_warm_tips);
        // The tips are filled in after the subject shows, so the count is read only once the
        // container has children.
        Fixtures.await(() -> tips.getChildCount() > 0);

        // The server's two tips, then help page and hotline, numbered on.
        assertEquals(4, tips.getChildCount());
        assertEquals("400-000-0000", flow.text(R.id.tv_hotline_body));

        // The help link opens an HtmlFragment dialog, looked up by its class name as tag, that
        // loads the server's help URL for channel 222.
        flow.tap(R.id.tv_help_url_body);
        HtmlFragment help = (HtmlFragment) flow.screen.getSupportFragmentManager()
                .findFragmentByTag(HtmlFragment.class.getName());
        assertTrue(help.getDialog().isShowing());
        assertEquals(flow.screen.getString(R.string.status_title_help_fragment),
                ((TextView) help.getView().findViewById(R.id.support_nav_title)).getText().toString());
        assertEquals("https://api.example/paysdk/help.html?channel=222",
                shadowOf((WebView) help.getView().findViewById(R.id.support_webview)).getLastLoadedUrl());

        // ACTION_DIAL with a tel: URI only opens the dialer with the number filled in; no call is
        // placed.
        flow.find(R.id.tv_hotline_body).performClick();
        Intent dial = shadowOf(flow.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        // The details are read before close, which finishes the screen, so the expected message
        // can be built from them.
        String details = flow.text(R.id.status_details);
        assertEquals(3, flow.close());
        // For a failure the server's prompt goes before the local reason.
        assertEquals("Payment failed. " + details, flow.callback.result.getMessage());
    }
}
