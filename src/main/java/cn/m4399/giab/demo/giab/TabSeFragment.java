/*
 * Pay tab for the SE mode: initView seeds the commodity checkbox from haveCommodity(), and
 * newOrder reads its current state, attaching the commodity field only while it is checked; the
 * money field gets 10 where TabPadFragment passes DEFAULT_MONEY_FEN.
 */
package cn.m4399.giab.demo.giab;

import android.widget.CheckBox;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.demo.R;

public class TabSeFragment extends AbsModeFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pay_se;
    }

    @Override
    protected void initView() {
        super.initView();
        CheckBox checkGivenCommodity = findViewById(R.id.check_given_commodity);
        checkGivenCommodity.setChecked(haveCommodity());
    }

    @Override
    GiabOrder newOrder() {
        CheckBox checkGivenCommodity = findViewById(R.id.check_given_commodity);
        GiabOrder order = new GiabOrder(value(R.id.edt_money, 10));

        if (checkGivenCommodity.isChecked()) {
            order.commodity(value(R.id.edt_commodity, "VIP礼包一个"));
        }

        return order;
    }

    @Override
    int mode() {
        return Giab.Mode_SE;
    }
}
