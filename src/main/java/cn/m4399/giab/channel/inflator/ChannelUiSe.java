/*
 * Base for single-channel views that show the currency balance, the assigned amount with its
 * currency text, and a grid of quick amounts. Both inflate and onChannelChanged rebuild
 * mMoneyItems through filterHandyMoney and then call the subclass's inflateMoneyGrid, which reads
 * that list. Choosing an amount goes through onMoneyChanged, which writes the order's assign and
 * redraws the amount text.
 */
package cn.m4399.giab.channel.inflator;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.widget.MoneyItem;
import cn.m4399.giab.support.Res;

import java.util.ArrayList;
import java.util.List;

public abstract class ChannelUiSe extends GiabInflater {
    /**
     * Only the first five configured amounts are considered, and the upper-limit filter runs after
     * that cut, so fewer may remain.
     */
    public static final int MAX_HANDY_MONEY_NUM = 5;

    /**
     * Replaced by a new list on each filter pass and read by subclasses in inflateMoneyGrid; it is
     * null until inflate runs.
     */
    protected List<MoneyItem> mMoneyItems;

    public ChannelUiSe(View parent, ChannelFragment.OnSelectedListener onSelectedListener) {
        super(parent, onSelectedListener);
    }

    private void filterHandyMoney() {
        final int[] quickMoney = channel().handyMoney();
        mMoneyItems = new ArrayList<>();

        final int upperLimit = payConfig().upperLimit;
        final String channelId = order().channelId;
        // e.g. amounts {10,50,100,500,1000,2000} with upperLimit 600 take the first five and keep
        // 10, 50, 100 and 500; items below getMinAllow stay in the list with the third argument
        // false.
        for (int i = 0; i < quickMoney.length && i < MAX_HANDY_MONEY_NUM; ++i) {
            final int money = quickMoney[i];
            if (money <= upperLimit) {
                mMoneyItems.add(new MoneyItem(money, F.equalCurrencyText(money, channelId),
                        money >= getMinAllow()));
            }
        }
    }

    /**
     * @return The maximum value this single channel supports.
     */
    protected int getMaxAllow() {
        final GiabOrder order = giab().order();
        return channel().maxMatched(order.money(), giab().supportExcess());
    }

    /**
     * @return The minimum value this single channel supports.
     */
    protected int getMinAllow() {
        final GiabOrder order = giab().order();
        return channel().minMatched(order.money(), giab().supportExcess(), order.hasCommodity());
    }

    @Override
    public void inflate(FragmentActivity activity) {
        super.inflate(activity);

        scrollToBottom(activity);

        inflateCurrencyView();
        inflateCommodityView();

        // filterHandyMoney must run before inflateMoneyGrid because the grid reads mMoneyItems.
        filterHandyMoney();
        inflateMoneyGrid();
    }

    /**
     * Shows the assigned amount together with its equal currency text.
     */
    protected final void inflateCommodityView() {
        final int assign = order().assign;
        final String commodity = F.equalCurrencyText(assign, order().channelId);
        ((TextView) findViewById(R.id.order_equal_commodity)).setText(
                Res.getString(R.string.order_equal_commodity_formatter, assign, commodity));
    }

    /**
     * Shows the user's currency balance, or hides it when it is unknown.
     */
    protected void inflateCurrencyView() {
        long currency = giab().user().currency();

        // -1 marks an unknown balance and hides the row; any other value, including 0, is shown.
        if (currency == -1L) {
            setInflatable(R.id.container_currency_balance, false);
        } else {
            final TextView name = (TextView) findViewById(R.id.giab_currency_name);
            final String curName = payConfig().currency.name;
            name.setText(Res.getString(R.string.currency_name_formatter, curName));

            final TextView amount = (TextView) findViewById(R.id.giab_currency_amount);
            amount.setText(
                    Res.getString(R.string.currency_value_formatter, currency, curName));
        }
    }

    /**
     * Inflate money grid.
     */
    protected abstract void inflateMoneyGrid();

    @Override
    public void onChannelChanged() {
        super.onChannelChanged();

        inflateCommodityView();

        // The balance is not redrawn here; only the amount text and the grid are rebuilt for the
        // new channel.
        filterHandyMoney();
        inflateMoneyGrid();
    }

    /**
     * Called when money selected.
     *
     * @param money The money selected.
     */
    protected void onMoneyChanged(int money) {
        // Only the amount text is redrawn; the grid is not rebuilt here.
        order().withAssign(money);

        inflateCommodityView();
    }
}
