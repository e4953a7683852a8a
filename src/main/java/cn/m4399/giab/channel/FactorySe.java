/*
 * Configures the pay UI for the Mode_SE mode. It accepts every app and offers six channels, with
 * YouBi excluded for the game box. This is the only factory whose channel inflater depends on the
 * channel. Card channels get ChannelUiSeCard and all others get ChannelUiSeNormal, both on the se
 * channel layout. The channel fragment is created through AlCreator, and null is returned if
 * creation fails.
 */
package cn.m4399.giab.channel;

import android.os.Bundle;
import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.channel.inflator.ChannelUiSeCard;
import cn.m4399.giab.channel.inflator.ChannelUiSeNormal;
import cn.m4399.giab.channel.inflator.GiabInflater;
import cn.m4399.giab.support.AlCreator;
import cn.m4399.giab.support.app.AbsFragment;

import java.util.HashSet;
import java.util.Set;

class FactorySe extends GiabFactory {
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
        // 支持所有应用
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
        return R.layout.channel_fragment_se;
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
        // Because the choice follows the channel, ChannelFragment's rebuild after each selection
        // can swap between the card and normal UI.
        if (PayChannelId.isCard(channelId)) {
            return new ChannelUiSeCard(payView, listener);
        } else {
            return new ChannelUiSeNormal(payView, listener);
        }
    }

    @Override
    public AbsFragment newChannelFragment(String channelId, Bundle arguments) {
        // As in the pad factory, the layout id goes into the bundle only once a fragment exists;
        // otherwise null is returned.
        ChannelFragment fragment = AlCreator.newInstance(ChannelFragment.class);
        if (fragment != null) {
            arguments.putInt(AbsPayFragment.KEY_FRAGMENT_LAYOUT, channelLayoutId());
            fragment.setArguments(arguments);
            return fragment;
        }
        return null;
    }
}
