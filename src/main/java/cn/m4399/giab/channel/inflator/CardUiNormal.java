/*
 * Fills the confirmation view with the channel's short name, the formatted assigned amount and its
 * currency text, then the confirm button, whose label comes from getConfirmText.
 */
package cn.m4399.giab.channel.inflator;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.support.Res;

class CardUiNormal extends GiabInflater {

    public CardUiNormal(View parent) {
        super(parent, null);
    }

    private void inflateOrderView() {
        final PayChannel channel = channel();

        setText(R.id.tv_channel_name, channel.shortName);

        final int assign = order().assign;
        setText(R.id.order_assign,
                Res.getString(R.string.order_assign_pretty_formatter, assign));
        final String commodity = F.equalCurrencyText(assign, channel.id);
        // When the order does not want the commodity shown, the whole container is hidden, not
        // only its text.
        if (ApiRecharge.singleton().giab().order().needShowCommodity()) {
            setText(R.id.order_equal_currency, commodity);
        } else {
            setInflatable(R.id.order_equal_currency_container, false);
        }
    }

    @Override
    public int getConfirmText() {
        return R.string.action_confirm_pay;
    }

    @Override
    public void inflate(FragmentActivity activity) {
        inflateOrderView();

        inflateConfirmBtn();
    }
}
