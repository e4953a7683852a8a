/*
 * Builds a read-only view model for one payment channel from its PayChannel config. It reads the
 * current order from the ApiRecharge singleton to decide whether the channel can pay the order's
 * amount. It also records maintenance state, sort weight and whether this is the default choice.
 * ChannelItemBox reads these flags, and compareTo sorts items by weight.
 */
package cn.m4399.giab.channel.widget;

import android.text.TextUtils;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.main.ApiRecharge;

/**
 * 支付渠道数据结构，用于从 {@link PayChannel} 获取渠道信息及其样式约定。
 */
public class ChannelItem implements Comparable<ChannelItem> {
    /**
     * 渠道 ID
     */
    public final String id;
    /**
     * 简短名称
     */
    public final String name;
    /**
     * 渠道图标
     */
    public final String url;
    /**
     * 渠道徽章
     */
    public final String badge;
    /**
     * 渠道是否支持当前订单的充值金额
     */
    final boolean supportMoney;
    /**
     * 渠道排序的权重
     */
    final int icoWeight;
    /**
     * 是否处于维护状态
     */
    final boolean inMtState;
    /**
     * 是否是默认选项
     */
    final boolean defaultOne;

    /**
     * 从支付渠道配置解析出 ChannelItem.
     *
     * @param channel 渠道配置
     * @param defaultOne 默认选中的渠道 id
     */
    public ChannelItem(PayChannel channel, String defaultOne) {
        id = channel.id;
        name = channel.shortName;
        url = channel.icoUrl;
        badge = channel.badge;

        // 根据订单金额、是否支持超额以及是否指定了商品，检测渠道是否支持该充值金额
        Giab giab = ApiRecharge.singleton().giab();
        // The order comes from the singleton, so one must already exist before any item is built;
        // every item is checked against that same order.
        GiabOrder order = giab.order();
        supportMoney = channel.supportMoney(order.money(), giab.supportExcess(), order.hasCommodity());
        icoWeight = channel.rank;
        inMtState = channel.inMtState;

        // 渠道 id 相等时，则默认选中此渠道
        this.defaultOne = id.equals(defaultOne);
    }

    /**
     * A null badge and an empty badge both count as no badge, because TextUtils.isEmpty treats
     * them alike.
     */
    boolean hasBadge() {
        return !TextUtils.isEmpty(badge);
    }

    @Override
    public String toString() {
        return "ChannelItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", icoWeight=" + icoWeight +
                ", inMtState=" + inMtState +
                ", supportMoney=" + supportMoney +
                ", defaultOne=" + defaultOne +
                '}';
    }

    @Override
    public int compareTo(ChannelItem o) {
        // Weights sort in ascending order: weights 1 and 3 give 1 - 3 = -2, so the item with
        // weight 1 comes first.
        return icoWeight - o.icoWeight;
    }
}
