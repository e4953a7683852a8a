/*
 * Fills the pad-layout confirmation view in order: account, channel name, assigned amount with its
 * commodity, then the change line, the confirm button and a scroll to the bottom.
 */
package cn.m4399.giab.channel.inflator;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.Res;

class CardUiPad extends GiabInflater {

    public CardUiPad(View parent) {
        super(parent, null);
    }

    private void inflateOrderView() {
        final OrderModel order = order();
        final PayChannel channel = channel();

        setText(R.id.tv_channel_name, channel.shortName);

        ((TextView) findViewById(R.id.order_assign)).setText(
                Res.getString(R.string.order_assign_simple_formatter, order.assign));
        ((TextView) findViewById(R.id.order_equal_commodity)).setText(
                F.equalCommodity(order.assign, order.channelId));

        // Change is the currency value of the amount by which assign exceeds the order price, e.g.
        // assign 100 and price 80 convert 20; a result of 0 hides both the change line and the
        // balance hint.
        int change = F.equalCurrencyValue(order.assign - giab().order().price(),
                order.channelId);
        if (change != 0) {
            setText(R.id.order_equal_currency,
                    Res.getString(R.string.pad_equ_currency_formatter, change));
        } else {
            setInflatable(R.id.order_equal_currency, false);
            setInflatable(R.id.pad_balance_hint, false);
        }
    }

    @Override
    public int getConfirmText() {
        return R.string.action_confirm_pad;
    }

    @Override
    public void inflate(FragmentActivity activity) {
        inflateAccountView();

        inflateOrderView();

        inflateConfirmBtn();

        scrollToBottom(activity);
    }
}
