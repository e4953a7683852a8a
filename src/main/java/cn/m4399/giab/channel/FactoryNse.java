/*
 * Configures the pay UI for the Mode_NSE mode. It accepts every app and offers the same six
 * channels, with YouBi excluded for the game box. Channel screens use the nse layout, but with
 * ChannelUiNse and the same cp confirm label as the CP factory. Card screens use the normal card
 * layout.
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

class FactoryNse extends GiabFactory {
    /**
     * Channels offered in this mode, filled once at class load.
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
        return R.layout.channel_fragment_nse;
    }

    @Override
    protected int cardLayoutId() {
        return R.layout.card_fragment_normal;
    }

    @Override
    public GiabInflater newCardInflater(View payView) {
        return GiabInflater.newCardUiNormal(payView);
    }

    @Override
    public GiabInflater newChannelInflater(String channelId, View payView,
                                           ChannelFragment.OnSelectedListener listener) {
        return new ChannelUiNse(payView, listener, R.string.action_confirm_pay_cp);
    }

    @Override
    public AbsFragment newChannelFragment(String channelId, Bundle arguments) {
        // The caller's bundle receives the layout id in place, so it must not be null.
        arguments.putInt(AbsPayFragment.KEY_FRAGMENT_LAYOUT, channelLayoutId());
        return AbsFragment.create(ChannelFragment.class, arguments);
    }
}
