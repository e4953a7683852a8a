package cn.m4399.giab.channel;

import cn.m4399.giab.R;
import cn.m4399.giab.provider.GiabProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The card channel "222": its own page for serial and cipher, their checks, and the card web page
 * whose end the SDK inquires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChannelFlow.Browser.class)
public class CardChannelTest {

    @Test
    public void cardChecksSerialAndCipherThenPaysOnItsPage() throws Exception {
        ChannelFlow flow = new ChannelFlow().start(10);
        flow.tile("222").performClick();
        assertEquals(flow.screen.getString(R.string.action_next_step), flow.text(R.id.btn_confirm));
        flow.tap(R.id.btn_confirm);
        assertTrue(flow.top() instanceof CardFragment);
        String name = GiabProvider.get().payConfig().channel("222").shortName;
        assertEquals(name, flow.text(R.id.tv_channel_name));

        flow.payByCard("123456789012345", "1234567890123456");
        assertEquals(flow.screen.getString(R.string.impl_card_error_serial, name, 16, 16),
                ShadowToast.getTextOfLatestToast());
        flow.payByCard("1234567890123456", "123456789012345");
        assertEquals(flow.screen.getString(R.string.impl_card_error_cipher, name, 16, 16),
                ShadowToast.getTextOfLatestToast());
        assertTrue(flow.top() instanceof CardFragment);

        // The card page ends on the inquiry address; the stand-in's order is unpaid, so the SDK's
        // own inquiry of it says "processing".
        flow.payByCard("1234567890123456", "6543210987654321");
        ChannelFlow.Browser.follow("/card/pay.html");
        assertEquals(flow.screen.getString(R.string.status_processing_subject), flow.awaitStatus());
        assertEquals(2, flow.close());
    }
}
