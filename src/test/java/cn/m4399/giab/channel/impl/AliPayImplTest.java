package cn.m4399.giab.channel.impl;

import cn.m4399.giab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static cn.m4399.giab.channel.impl.PayFlow.string;
import static cn.m4399.giab.channel.impl.PayFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AliPayImplTest {
    /**
     * The order goes to Alipay, whose stand-in answers "user cancelled" (6001).
     */
    @Test
    public void alipayCancelledShowsOnTheStatusScreen() {
        PayFlow flow = new PayFlow().start(10).pay("77");

        assertEquals(string(R.string.status_cancelled_subject), flow.awaitStatus());
        assertEquals(StubServer.lastOrder(), text(flow.statusScreen().getView(), R.id.giab_order_id));
        flow.close();
        assertEquals(1, flow.callback.result.getCode());
        assertFalse(flow.callback.result.isSuccess());
    }
}
