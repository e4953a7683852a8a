/*
 * Tests the QQ wallet channel "39": without QQ installed a toast shows; with QQ installed the SDK
 * launches QQ with the order's wallet link. Answers arrive on the callback scheme at
 * QQWalletCallback, and the tests then check the result codes, the status page after comeBack()
 * and the channel remembered for the next recharge. One test drives the demo's PAD sheet instead
 * of the SDK screen.
 */
package cn.m4399.giab.channel.impl;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFlow;
import cn.m4399.giab.demo.MainActivity;
import cn.m4399.giab.demo.giab.PayTabsTest;
import cn.m4399.giab.demo.giab.TabPadFragment;
import cn.m4399.giab.demo.pad.PadSheetTest;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabPref;
import cn.m4399.giab.order.status.OrderStatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QQWalletImplTest {
    @Test
    public void qqMissingShowsItsMessageAndStays() {
        // QQ is not installed here, so paying with "39" must leave no OrderStatusFragment behind.
        ChannelFlow flow = new ChannelFlow().paused().start(10).pay("39");

        assertEquals(flow.screen.getString(R.string.impl_qq_error_app_not_installed),
                ShadowToast.getTextOfLatestToast());
        assertNull(flow.fragment(OrderStatusFragment.class));
        assertEquals(1, flow.close());
    }

    /**
     * QQ opens the order's wallet link; its answer on the callback scheme ends the recharge with
     * that answer, and back in the SDK the unpaid order's inquiry runs out of time.
     */
    @Test
    public void qqWalletAnswersAndUnpaidOrderTimesOut() {
        ChannelFlow.install("com.tencent.mobileqq", "mqqapi");
        ChannelFlow flow = new ChannelFlow().paused().start(10).pay("39");
        // Pumps until the screen has queued an activity start, the launch of QQ.
        ChannelFlow.pump(() -> shadowOf(flow.screen).peekNextStartedActivity() != null);

        Intent qq = flow.launched();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("mqqapi://wallet/pay?order=" + StubServer.lastOrder(), qq.getDataString());

        Intent answer = new Intent(Intent.ACTION_VIEW,
                Uri.parse("qwalletYOUR_QQ_APP_ID://pay?apiName=pay&serialNumber=1&retCode=-1&retMsg=cancel"));
        // Resolving through the package manager checks that the callback scheme is routed to
        // QQWalletCallback.
        ResolveInfo receiver = flow.game.getPackageManager().resolveActivity(answer, 0);
        assertEquals(QQWalletCallback.class.getName(), receiver.activityInfo.name);
        QQWalletCallback wallet = Robolectric.buildActivity(QQWalletCallback.class, answer).setup().get();
        // The callback activity finishes at once after passing on the answer, and retCode -1 gives
        // result code 1.
        assertTrue(wallet.isFinishing());
        assertEquals(1, flow.callback.result.getCode());

        // The result is cleared so the code 4 after close() comes from the timed-out inquiry, not
        // from the earlier answer.
        flow.callback.result = null;
        assertEquals(flow.screen.getString(R.string.status_timeout_subject), flow.comeBack().awaitStatus());
        flow.close();
        assertEquals(4, flow.callback.result.getCode());
    }

    /**
     * The demo's PAD sheet pays QQ without the SDK screen: the order is posted, the QQ app gets the
     * request, and its answer on the callback scheme ends in the demo's toast.
     */
    @Test
    public void padSheetHandsQqTheRequestAndToastsItsAnswer() {
        ChannelFlow.install("com.tencent.mobileqq", "mqqapi");
        MainActivity activity = PayTabsTest.startOnPayPage("1002", "1");
        // The saved channel id makes the PAD sheet pay with QQ.
        GiabPref.saveChannelId("39");
        TabPadFragment pad = PayTabsTest.tab(activity, TabPadFragment.class);
        pad.getView().findViewById(cn.m4399.giab.demo.R.id.btn_recharge).performClick();
        View pay = PadSheetTest.openSheet(pad).getView().findViewById(cn.m4399.giab.demo.R.id.btn_recharge);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // QQ's retCode, then the code the demo shows
        String[][] answers = {{"0", "0"}, {"-1", "1"}};
        // Each round is a fresh payment: QQ's retCode goes into the callback, and the code the
        // demo shows is checked in its toast.
        for (String[] answer : answers) {
            // Toasts are cleared so awaitToast sees only this round's toast.
            ShadowToast.reset();
            String before = StubServer.lastOrder();
            pay.performClick();
            Fixtures.await(() -> app.peekNextStartedActivity() != null);
            // Comparing with the last order before the click proves each round posted a new order.
            assertNotEquals(before, StubServer.lastOrder());
            Intent qq = app.getNextStartedActivity();
            assertEquals("com.tencent.mobileqq", qq.getPackage());
            Uri req = qq.getData();
            // The request's tokenId is the order id with a "T" prefix.
            assertEquals("T" + StubServer.lastOrder(), req.getQueryParameter("tokenId"));

            // The callback is built from the request's pkgName and serial, so the answer matches
            // the request QQ received.
            QQWalletCallback wallet = Robolectric.buildActivity(QQWalletCallback.class, new Intent(
                    Intent.ACTION_VIEW, Uri.parse(req.getQueryParameter("pkgName") + "://pay?apiName=pay&serialNumber="
                    + req.getQueryParameter("serial") + "&retCode=" + answer[0] + "&retMsg=done"))).setup().get();
            assertTrue(wallet.isFinishing());
            assertTrue(PadSheetTest.awaitToast().startsWith("【Demo】：" + answer[1] + ", "));
        }
    }

    /**
     * A paid order shows success, and the next recharge offers the channel first.
     */
    @Test
    public void paidQqOrderIsRememberedForTheNextRecharge() {
        ChannelFlow.install("com.tencent.mobileqq", "mqqapi");
        ChannelFlow flow = new ChannelFlow().paused().start(10).pay("39");
        ChannelFlow.pump(() -> shadowOf(flow.screen).peekNextStartedActivity() != null);
        // The order is marked paid before comeBack(), so the inquiry finds it paid.
        StubServer.markPaid(StubServer.lastOrder());

        // The success page has an empty status text, and close() then reports code 0.
        assertEquals("", flow.comeBack().awaitStatus());
        flow.close();
        assertEquals(0, flow.callback.result.getCode());
        assertTrue(flow.callback.result.isSuccess());

        ChannelFlow next = new ChannelFlow().paused().start(10);
        // Without paying, the new recharge has already picked "39" as its channel, the one paid
        // last.
        assertEquals("39", ApiRecharge.singleton().orderModel().channelId);
        next.close();
    }
}
