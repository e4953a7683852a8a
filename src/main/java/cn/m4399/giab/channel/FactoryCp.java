/*
 * Configures the pay UI for the Mode_CP mode. Every app is accepted, and six channels are offered,
 * but YouBi is dropped when the app is the game box. Channel screens use the cp layout and a
 * ChannelUiNse with the cp confirm label. Card screens use the normal card layout and UI.
 */
package cn.m4399.giab.channel;

import android.os.Bundle;
import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.channel.inflator.ChannelUiNse;
import cn.m4399.giab.channel.inflator.GiabInflater;
import cn.m4399.giab.support.app.AbsFragment;

import java.util.HashSet;
import java.util.Set;

class FactoryCp extends GiabFactory {
    /**
     * Channels offered in this mode, filled once when the class loads.
     */
    private final static Set<String> sSupported = new HashSet<String>();

    static {
        sSupported.add(PayChannelId.AliPay);
        sSupported.add(PayChannelId.YiKaTong);
        sSupported.add(PayChannelId.WechatH5);
        sSupported.add(PayChannelId.WechatMp);
        sSupported.add(PayChannelId.YouBi);
        sSupported.add(PayChannelId.QQWallet);
    }

    @Override
    public boolean supportApp(String appId) {
        return true;
    }

    @Override
    public boolean supportChannel(String appId, String channelId) {
        // 游戏盒不支持通道 "0"
        return sSupported.contains(channelId) &&
                !(isGameBox(appId) && PayChannelId.YouBi.equals(channelId));
    }

    @Override
    public int channelLayoutId() {
        return R.layout.channel_fragment_cp;
    }

    @Override
    protected int cardLayoutId() {
        return R.layout.card_fragment_normal;
    }

    @Override
    public GiabInflater newCardInflater(View view) {
        return GiabInflater.newCardUiNormal(view);
    }

    @Override
    public GiabInflater newChannelInflater(String channelId, View payView,
                                           ChannelFragment.OnSelectedListener listener) {
        return new ChannelUiNse(payView, listener, R.string.action_confirm_pay_cp);
    }

    @Override
    public AbsFragment newChannelFragment(String channelId, Bundle arguments) {
        // Writes the layout id into the caller's bundle, so arguments must be non-null and is
        // changed in place.
        arguments.putInt(AbsPayFragment.KEY_FRAGMENT_LAYOUT, channelLayoutId());
        return AbsFragment.create(ChannelFragment.class, arguments);
    }
}
