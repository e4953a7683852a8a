/*
 * Robolectric tests of the two WeChat pay channels, "54" (H5 in a hidden web view) and "55" (mini
 * program), driven through ChannelFlow against the stub server. A WebView shadow records the last
 * view that loaded a url, because the H5 view is never on screen to be found. payH5 starts a "54"
 * payment and pumps until that record is set. browse then fetches the loaded page and hands the
 * redirect in its script to the view's client. Other tests cover WeChat missing, a page that fails
 * to load, polling, the pad screen, and GiabPref dropping a remembered H5 choice.
 */
package cn.m4399.giab.channel.impl;

import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.channel.ChannelFlow;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabPref;
import cn.m4399.giab.order.status.OrderStatusFragment;
import cn.m4399.giab.order.status.WechatMpFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WechatImplTest.PageWebView.class)
public class WechatImplTest {
    /**
     * Keeps the web view that loaded a page last: the H5 channel's view is never on screen.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so it outlives a single view; payH5 clears it before each payment so that a view
         * from an earlier payment is never returned.
         */
        static WebView last;
        @RealObject
        WebView real;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Records the real view before calling super, which stores the url and headers that
            // browse and the Referer check read later.
            last = real;
            super.loadUrl(url, headers);
        }
    }

    private static ShadowWebView payH5(ChannelFlow flow) {
        PageWebView.last = null;
        flow.pay("54");
        // Blocks the test, pumping the flow, until the channel has loaded its page in some web
        // view.
        ChannelFlow.pump(() -> PageWebView.last != null);
        return shadowOf(PageWebView.last);
    }

    /**
     * Loads the page as the web view's engine would and follows its script to the next url.
     */
    private static void browse(ShadowWebView web) throws Exception {
        // Opens a real connection to the loaded url on the stub server, resending the headers the
        // channel attached (such as Referer) as the view's engine would.
        URLConnection c = new URL(web.getLastLoadedUrl()).openConnection();
        web.getLastAdditionalHttpHeaders().forEach(c::setRequestProperty);
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes Scanner return the whole body as one token; the group
            // captures the quoted argument of the page's location.replace call.
            Matcher m = Pattern.compile("location.replace\\(\"([^\"]+)\"")
                    .matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(m.find());
            // Handing the url to shouldOverrideUrlLoading plays the navigation; the client turns
            // the weixin url into the intent the H5 test reads from flow.launched().
            web.getWebViewClient().shouldOverrideUrlLoading(PageWebView.last, m.group(1));
        }
    }

    /**
     * Only the ids matter to the history rule, so each channel gets an empty JSON object.
     */
    private static PayConfig config(String... ids) {
        List<PayChannel> channels = new ArrayList<>();
        for (String id : ids) {
            channels.add(new PayChannel(id, new JSONObject()));
        }
        PayConfig config = new PayConfig();
        config.feedChannels(channels);
        return config;
    }

    @Test
    public void wechatMissingShowsItsMessageForBothChannels() {
        ChannelFlow flow = new ChannelFlow().paused().start(10);
        for (String channel : new String[]{"54", "55"}) {
            ShadowToast.reset();
            flow.pay(channel);
            assertEquals(flow.screen.getString(R.string.impl_wechat_error_not_installed),
                    ShadowToast.getTextOfLatestToast());
            assertNull(flow.fragment(OrderStatusFragment.class));
        }
        // The flow closes with code 1, the code the demo shows for a cancelled payment, because no
        // order went ahead.
        assertEquals(1, flow.close());
    }

    @Test
    public void h5PaysThroughTheHiddenPage() throws Exception {
        // Registers the WeChat package and its weixin scheme so both channels find WeChat
        // installed.
        ChannelFlow.install("com.tencent.mm", "weixin");
        ChannelFlow flow = new ChannelFlow().paused().start(10);
        ShadowWebView web = payH5(flow);
        assertEquals("https://pay.example", web.getLastAdditionalHttpHeaders().get("Referer"));
        browse(web);

        Intent wechat = flow.launched();
        assertEquals("com.tencent.mm", wechat.getPackage());
        // The prepayid in the launched url must equal the id of the order the stub server last
        // created.
        assertEquals("weixin://wap/pay?prepayid=" + StubServer.lastOrder(), wechat.getDataString());
        StubServer.markPaid(StubServer.lastOrder());
        // On the paid path awaitStatus yields an empty string, whereas a failed order yields the
        // failure subject.
        assertEquals("", flow.comeBack().awaitStatus());
        flow.close();
        assertEquals(0, flow.callback.result.getCode());
    }

    @Test
    public void h5PageThatFailsToLoadFailsTheOrder() {
        ChannelFlow.install("com.tencent.mm", "weixin");
        ChannelFlow flow = new ChannelFlow().paused().start(10);
        ShadowWebView web = payH5(flow);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, reported for the very url that was loaded, as a
        // failed DNS lookup would be.
        web.getWebViewClient().onReceivedError(PageWebView.last, -2, "net::ERR_NAME_NOT_RESOLVED",
                web.getLastLoadedUrl());

        assertEquals(flow.screen.getString(R.string.status_failed_subject), flow.awaitStatus());
        flow.close();
        assertEquals(3, flow.callback.result.getCode());
        assertTrue(flow.callback.result.getMessage()
                .endsWith(flow.screen.getString(R.string.impl_wechat_error_miss_protocol)));
    }

    @Test
    public void miniProgramPollsUntilPaid() {
        ChannelFlow.install("com.tencent.mm", "weixin");
        ChannelFlow flow = new ChannelFlow().paused().start(10).pay("55");
        ChannelFlow.pump(() -> flow.fragment(WechatMpFragment.class) != null);
        // Advances four seconds of uptime while unpaid; no status screen may open, and the order
        // status code stays 2 (processing) while polling goes on.
        long polled = SystemClock.uptimeMillis() + 4000;
        ChannelFlow.pump(() -> SystemClock.uptimeMillis() >= polled);
        assertNull(flow.fragment(OrderStatusFragment.class));
        assertEquals(2, ApiRecharge.singleton().orderStatus().code);

        StubServer.markPaid(StubServer.lastOrder());
        assertEquals("", flow.comeBack().awaitStatus());
        flow.close();
        assertEquals(0, flow.callback.result.getCode());
    }

    /**
     * The game box pays without the channel screen; the pad screen closes once the order is paid.
     */
    @Test
    public void miniProgramOnPadClosesWhenPaid() {
        ChannelFlow.install("com.tencent.mm", "weixin");
        ChannelFlow flow = new ChannelFlow().paused();
        GiabApp box = new GiabApp("120088", "43998", "Game box", "wx0123456789abcdef");
        flow.open(Fixtures.giab(10, flow.callback).app(box).mode(2).channel("55"));
        assertNotNull(flow.fragment(WechatMpFragmentPad.class));
        StubServer.markPaid(StubServer.lastOrder());

        // No comeBack is needed: the pad screen learns of the payment itself, reports code 0 and
        // finishes.
        ChannelFlow.pump(() -> flow.callback.result != null);
        assertEquals(0, flow.callback.result.getCode());
        assertTrue(flow.screen.isFinishing());
    }

    /**
     * A remembered H5 choice is dropped when the WeChat channels on offer changed since.
     */
    @Test
    public void cleanHistoryWechatIfNeed() {
        Fixtures.init();
        // Traced example: the second row offers only "54" before and "54,55" now, so the
        // remembered "54" is dropped; a remembered "55" or "39" survives any change.
        String[][] cases = {
                // remembered, offered before, offered now, remembered after
                {"54", "", "54,55", "54"},
                {"54", "54", "54,55", ""},
                {"54", "54,55", "54", ""},
                {"54", "54,55", "54,55", "54"},
                {"55", "54,55", "54", "55"},
                {"39", "54", "54,55", "39"},
        };
        for (String[] c : cases) {
            // The first call records what was offered before; an empty column passes no ids,
            // because "".split(",") would yield one empty id.
            GiabPref.cleanHistoryWechatIfNeed(config(c[1].isEmpty() ? new String[0] : c[1].split(",")));
            GiabPref.saveChannelId(c[0]);
            GiabPref.cleanHistoryWechatIfNeed(config(c[2].split(",")));
            // The case, joined with "|", is the assertion message, so a failure names its row.
            assertEquals(String.join("|", c), c[3], GiabPref.getChannelId("none"));
        }
    }

    /**
     * A dropped H5 choice gives way to the first channel; with none for the money the status
     * screen shows.
     */
    @Test
    public void firstChannel() {
        Fixtures.init();
        // The stub server offers more WeChat channels than the recorded "77,54", so the saved "54"
        // is dropped at start and the first channel, "77", is chosen.
        GiabPref.cleanHistoryWechatIfNeed(config("77", "54"));
        GiabPref.saveChannelId("54");
        ChannelFlow flow = new ChannelFlow().paused().start(10);
        assertEquals("77", ApiRecharge.singleton().orderModel().channelId);
        flow.close();

        // An amount of 6000 leaves no usable channel, so the status screen shows the failure and
        // the callback gets code 5.
        flow = new ChannelFlow().paused().start(6000);
        assertEquals(flow.screen.getString(R.string.status_failed_subject), flow.awaitStatus());
        flow.close();
        assertEquals(5, flow.callback.result.getCode());
    }
}
