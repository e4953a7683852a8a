package cn.m4399.giab.channel.impl;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFlow;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.order.status.OrderStatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QQWalletImplTest {
    @Test
    public void qqMissingShowsItsMessageAndStays() {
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
        ChannelFlow.pump(() -> shadowOf(flow.screen).peekNextStartedActivity() != null);

        Intent qq = flow.launched();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("mqqapi://wallet/pay?order=" + StubServer.lastOrder(), qq.getDataString());

        Intent answer = new Intent(Intent.ACTION_VIEW,
                Uri.parse("qwalletYOUR_QQ_APP_ID://pay?apiName=pay&serialNumber=1&retCode=-1&retMsg=cancel"));
        ResolveInfo receiver = flow.game.getPackageManager().resolveActivity(answer, 0);
        assertEquals(QQWalletCallback.class.getName(), receiver.activityInfo.name);
        QQWalletCallback wallet = Robolectric.buildActivity(QQWalletCallback.class, answer).setup().get();
        assertTrue(wallet.isFinishing());
        assertEquals(1, flow.callback.result.getCode());

        flow.callback.result = null;
        assertEquals(flow.screen.getString(R.string.status_timeout_subject), flow.comeBack().awaitStatus());
        flow.close();
        assertEquals(4, flow.callback.result.getCode());
    }

    /**
     * A paid order shows success, and the next recharge offers the channel first.
     */
    @Test
    public void paidQqOrderIsRememberedForTheNextRecharge() {
        ChannelFlow.install("com.tencent.mobileqq", "mqqapi");
        ChannelFlow flow = new ChannelFlow().paused().start(10).pay("39");
        ChannelFlow.pump(() -> shadowOf(flow.screen).peekNextStartedActivity() != null);
        StubServer.markPaid(StubServer.lastOrder());

        assertEquals("", flow.comeBack().awaitStatus());
        flow.close();
        assertEquals(0, flow.callback.result.getCode());
        assertTrue(flow.callback.result.isSuccess());

        ChannelFlow next = new ChannelFlow().paused().start(10);
        assertEquals("39", ApiRecharge.singleton().orderModel().channelId);
        next.close();
    }
}
