/*
 * Adds the assigned amount, its commodity and a change line to the base channel view. The change
 * line shows the currency value of what the assigned amount exceeds the order price by, and the
 * label is a next step for card channels and a pad confirm otherwise.
 */
package cn.m4399.giab.channel.inflator;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.Res;

public class ChannelUiPad extends GiabInflater {

    public ChannelUiPad(View parent, ChannelFragment.OnSelectedListener onSelectedListener) {
        super(parent, onSelectedListener);
    }

    private void inflateCommodityView() {
        final OrderModel order = order();
        ((TextView) findViewById(R.id.order_assign)).setText(
                Res.getString(R.string.order_assign_simple_formatter, order().assign));
        ((TextView) findViewById(R.id.order_equal_commodity)).setText(
                F.equalCommodity(order.assign, order.channelId));

        // e.g. assign 100 and price 100 give 0, which hides the whole pad_change_container; any
        // nonzero converted value is shown in the formatter.
        int change = F.equalCurrencyValue(order.assign - giab().order().price(),
                order.channelId);
        if (change != 0) {
            setText(R.id.order_equal_currency,
                    Res.getString(R.string.pad_equ_currency_formatter, change));
        } else {
            setInflatable(R.id.pad_change_container, false);
        }
    }

    @Override
    public int getConfirmText() {
        // The label depends on the current channel, so it follows channel changes without any
        // stored state.
        return PayChannelId.isCard(order().channelId) ?
                R.string.action_next_step : R.string.action_confirm_pad;
    }

    @Override
    public void inflate(FragmentActivity activity) {
        super.inflate(activity);

        inflateCommodityView();
    }
}
