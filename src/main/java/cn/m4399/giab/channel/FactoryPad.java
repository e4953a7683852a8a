/*
 * Configures the pay UI for the Mode_PAD mode, which serves only the game box app. Five channels
 * are offered, with no YouBi. Channel screens use the pad layout and ChannelUiPad, and card
 * screens use the pad card layout and card UI. The channel fragment is built through AlCreator,
 * and null is returned if that yields no instance.
 */
package cn.m4399.giab.channel;

import android.os.Bundle;
import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.channel.inflator.ChannelUiPad;
import cn.m4399.giab.channel.inflator.GiabInflater;
import cn.m4399.giab.support.AlCreator;
import cn.m4399.giab.support.app.AbsFragment;

import java.util.HashSet;
import java.util.Set;

class FactoryPad extends GiabFactory {
    /**
     * Five channels; YouBi is deliberately absent, so it is never offered in pad mode.
     */
    private final static Set<String> sSupported = new HashSet<String>();

    static {
        sSupported.add(PayChannelId.AliPay);
        sSupported.add(PayChannelId.YiKaTong);
        sSupported.add(PayChannelId.WechatH5);
        sSupported.add(PayChannelId.WechatMp);
        sSupported.add(PayChannelId.QQWallet);
    }

    @Override
    public boolean supportApp(String appId) {
        // 仅游戏盒支持 pad 支付
        return isGameBox(appId);
    }

    @Override
    public boolean supportChannel(String appId, String channelId) {
        // The app check is repeated here, so a non-game-box app is refused every channel even if
        // it never called supportApp.
        return isGameBox(appId) && sSupported.contains(channelId);
    }

    @Override
    public int channelLayoutId() {
        return R.layout.channel_fragment_pad;
    }

    @Override
    protected int cardLayoutId() {
        return R.layout.card_fragment_pad;
    }

    @Override
    public GiabInflater newCardInflater(View payView) {
        return GiabInflater.newCardUiPad(payView);
    }

    @Override
    public GiabInflater newChannelInflater(String channelId, View payView,
                                           ChannelFragment.OnSelectedListener listener) {
        return new ChannelUiPad(payView, listener);
    }

    @Override
    public AbsFragment newChannelFragment(String channelId, Bundle arguments) {
        // The arguments are touched only after an instance exists. A failed creation leaves the
        // bundle unchanged and returns null.
        ChannelFragment fragment = AlCreator.newInstance(ChannelFragment.class);
        if (fragment != null) {
            arguments.putInt(AbsPayFragment.KEY_FRAGMENT_LAYOUT, channelLayoutId());
            fragment.setArguments(arguments);
            return fragment;
        }
        return null;
    }
}
