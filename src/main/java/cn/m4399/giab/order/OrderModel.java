/*
 * Holds the mutable request state that OrderPoster.buildBody turns into the posted form: the
 * chosen channel, the amount to charge and channel-specific extra fields. withChannel must run
 * before posting, because it sets channelId and recomputes assign.
 */
package cn.m4399.giab.order;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.provider.GiabProvider;

import java.util.HashMap;
import java.util.Map;

public class OrderModel {
    public static final String KEY_CARD_SERIAL = "kastr";
    public static final String KEY_CARD_CIPHER = "kapwd";

    public String channelId;
    public final Map<String, String> extra = new HashMap<>();
    public int assign;
    public String mark;
    public String payId;

    public OrderModel(int assign) {
        this.assign = assign;
        this.mark = ApiRecharge.singleton().giab().mark();
    }

    public void withAssign(int assign) {
        this.assign = assign;
    }

    public OrderModel withChannel(String channel) {
        channelId = channel;
        Giab giab = ApiRecharge.singleton().giab();
        PayConfig payConfig = GiabProvider.get().payConfig();
        PayChannel payChannel = payConfig.channel(channel);

        GiabOrder order = giab.order();
        // On pad the order money is used unchanged; otherwise the channel's matched rule derives
        // the amount, using excess support and whether the order has a commodity.
        assign = giab.isPad()
                ? order.money() : payChannel.matched(order.money(), giab.supportExcess(),
                order.hasCommodity());
        // Clearing stops extras such as the card keys set for one channel from being sent with
        // another.
        extra.clear();
        return this;
    }

    public OrderModel withExtra(String key, CharSequence value) {
        // A null key or value is ignored; values are stored in their String form.
        if (key == null || value == null) {
            return this;
        }
        extra.put(key, String.valueOf(value));
        return this;
    }

    public void withMark(String mark) {
        this.mark = mark;
    }

    public void withPayId(String payId) {
        this.payId = payId;
    }
}
