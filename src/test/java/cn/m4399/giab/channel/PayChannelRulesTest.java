package cn.m4399.giab.channel;

import android.widget.EditText;

import cn.m4399.giab.Fixtures;
import cn.m4399.giab.R;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.order.OrderFormula;
import cn.m4399.giab.provider.GiabProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The amount rules of a channel (PayChannel), what the screen says of an amount outside its
 * range, and the SE exchange formula (OrderFormula).
 */
@RunWith(RobolectricTestRunner.class)
public class PayChannelRulesTest {

    private static PayChannel channel(String amounts) throws Exception {
        return new PayChannel("9", new JSONObject().put("sdk_allow_money", amounts).put("stat", 1));
    }

    @Test
    public void amountOutsideTheRangeShowsItsMessage() {
        ChannelFlow flow = new ChannelFlow().start(10);
        EditText editor = (EditText) flow.find(R.id.money_item_editor);
        String range = flow.screen.getString(R.string.money_error_formatter, 10, 5000);
        editor.setText("5");
        assertEquals(range, ShadowToast.getTextOfLatestToast());
        assertFalse(flow.find(R.id.btn_confirm).isEnabled());
        ShadowToast.reset();
        editor.setText("6000");
        assertEquals(range, ShadowToast.getTextOfLatestToast());
        assertEquals("600", editor.getText().toString());
        assertTrue(flow.find(R.id.btn_confirm).isEnabled());
        // SE pays the amount above the order in the currency, rounded down (other modes: see
        // ModeScreensTest).
        PayConfig.Currency coins = GiabProvider.get().payConfig().currency;
        OrderFormula formula = new OrderFormula();
        assertEquals("Gold + " + 5 * coins.rate + coins.name, formula.equalCommodity(15, "222"));
        assertEquals((int) (10.55 * coins.rate), formula.equalCurrencyValue(10.55f, "222"));
        assertEquals(1, flow.close());

        // An order no channel takes ends on the status page.
        ChannelFlow over = new ChannelFlow().start(6000);
        assertEquals(over.screen.getString(R.string.config_no_available_channel), over.text(R.id.status_details));
        assertEquals(5, over.close());
    }

    @Test
    public void supportMoneyFollowsTheAmountsAndTheMode() throws Exception {
        Fixtures.init();
        PayConfig[] config = new PayConfig[1];
        GiabProvider.get().feedPayConfig(Fixtures.APP.key(), Fixtures.APP.union(), r -> config[0] = r.data());
        Fixtures.await(() -> config[0] != null);

        // SE takes more than ordered: the next listed amount with a commodity, else the smallest;
        // other modes only a listed amount.
        PayChannel list = channel("10,50,100");
        assertTrue(list.supportMoney(30, true, true));
        assertEquals(50, list.matched(30, true, true));
        assertEquals(10, list.matched(30, true, false));
        assertFalse(list.supportMoney(101, true, true));
        assertFalse(list.supportMoney(30, false, true));
        assertTrue(list.supportMoney(50, false, false));

        // A range takes any amount in it, up to the configured upper limit (5000).
        PayChannel range = channel("1-9000");
        assertEquals(4321, range.matched(4321, true, true));
        assertTrue(range.supportMoney(5000, false, false));
        assertFalse(range.supportMoney(5001, true, true));
        assertEquals(5000, range.maxMatched(10, true));
    }
}
