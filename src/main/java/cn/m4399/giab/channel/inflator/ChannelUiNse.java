/*
 * Adds the assigned amount and its commodity text to the base channel view, hiding the commodity
 * row when the order does not ask for it. The confirm label comes from the constructor, except
 * that card channels get a next-step label. A channel change recomputes only the commodity text,
 * leaving the order_assign text as inflate set it.
 */
package cn.m4399.giab.channel.inflator;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.Res;

public class ChannelUiNse extends GiabInflater {

    private final int textConfirm;

    public ChannelUiNse(View parent, ChannelFragment.OnSelectedListener onSelectedListener,
                        int confirm) {
        super(parent, onSelectedListener);

        textConfirm = confirm;
    }

    private void inflateCommodityView() {
        final int assign = order().assign;
        setText(R.id.order_assign,
                Res.getString(R.string.order_assign_simple_formatter, assign));
        inflateCommodity(F.equalCommodity(assign, order().channelId));
    }

    @Override
    public int getConfirmText() {
        // The channel is read at call time, so switching to a card channel changes the label to
        // the next-step text.
        return PayChannelId.isCard(order().channelId) ? R.string.action_next_step : textConfirm;
    }

    @Override
    public void inflate(FragmentActivity activity) {
        super.inflate(activity);

        inflateCommodityView();
    }

    /**
     * Both inflate and onChannelChanged call this, so the show-or-hide rule stays in one place.
     */
    protected final void inflateCommodity(final String commodity) {
        if (ApiRecharge.singleton().giab().order().needShowCommodity()) {
            setText(R.id.order_equal_commodity, commodity);
        } else {
            setInflatable(R.id.order_equal_commodity_container, false);
        }
    }

    @Override
    public void onChannelChanged() {
        super.onChannelChanged();

        final OrderModel order = order();
        inflateCommodity(F.equalCommodity(order.assign, order.channelId));
    }
}
