/*
 * Pays an order of 10 with channel "77" through a paused ChannelFlow, then checks that the
 * cancelled status and the server's last order id both appear on the screen.
 */
package cn.m4399.giab.channel.impl;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AliPayImplTest {
    /**
     * The order goes to Alipay, whose stand-in answers "user cancelled" (6001).
     */
    @Test
    public void alipayCancelledShowsOnTheStatusScreen() {
        ChannelFlow flow = new ChannelFlow().paused().start(10).pay("77");

        assertEquals(flow.screen.getString(R.string.status_cancelled_subject), flow.awaitStatus());
        assertEquals(StubServer.lastOrder(), flow.text(R.id.giab_order_id));
        flow.close();
        // After close() the callback holds the result: code 1 and not a success.
        assertEquals(1, flow.callback.result.getCode());
        assertFalse(flow.callback.result.isSuccess());
    }
}
