/*
 * Lets each recharge mode supply its own pay UI through one abstract factory. newFactory maps a
 * mode constant to one of four subclasses and instantiates it. Each subclass decides which apps
 * and channels it accepts, which layouts to use, and which inflaters and channel fragment to
 * create. The base class supplies the pay implementation for a channel and the secondary card
 * screen, which ChannelFragment and AbsPayFragment call during a payment.
 */
package cn.m4399.giab.channel;

import android.os.Bundle;
import android.view.View;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.channel.impl.AbsPayImpl;
import cn.m4399.giab.channel.inflator.GiabInflater;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlCreator;
import cn.m4399.giab.support.app.AbsFragment;

import java.util.HashMap;
import java.util.Map;

public abstract class GiabFactory {
    /**
     * Registry from mode constant to factory class, filled once at class load with four entries.
     */
    private static final Map<Integer, Class<? extends GiabFactory>> sGiabFactories = new HashMap<>();

    static {
        sGiabFactories.put(Giab.Mode_SE, FactorySe.class);
        sGiabFactories.put(Giab.Mode_NSE, FactoryNse.class);
        // Pad 模式
        sGiabFactories.put(Giab.Mode_PAD, FactoryPad.class);
        sGiabFactories.put(Giab.Mode_CP, FactoryCp.class);
    }

    /**
     * A new instance is created on every call. A mode missing from the map hands a null class to
     * AlCreator.newInstance.
     */
    public static GiabFactory newFactory(int type) {
        return AlCreator.newInstance(sGiabFactories.get(type));
    }

    /**
     * @return {@code true}, If the app is the game box
     */
    protected final boolean isGameBox(String appId) {
        // The constant is the receiver of equals, so a null appId simply returns false.
        return GiabProvider.UNION_GAME_BOX.equals(appId);
    }

    /**
     * @param appId The ID of app.
     * @return {@code true}, If app supported
     */
    public abstract boolean supportApp(String appId);

    /**
     * @param appId     The ID of app.
     * @param channelId The ID of channel.
     * @return {@code true}, If channel supported
     */
    public abstract boolean supportChannel(String appId, String channelId);

    public abstract int channelLayoutId();

    public abstract GiabInflater newChannelInflater(String channelId, View payView,
                                                    ChannelFragment.OnSelectedListener listener);

    public abstract AbsFragment newChannelFragment(String channelId, Bundle arguments);

    protected abstract int cardLayoutId();

    /**
     * Not final, so a mode could supply its own implementation; by default it defers to
     * AbsPayImpl's per-channel choice.
     */
    public AbsPayImpl newPayImpl(String channelId) {
        return AbsPayImpl.newPayImpl(channelId);
    }

    public abstract GiabInflater newCardInflater(View payView);

    /**
     * Final so every mode handles card channels the same way. Card channels get a CardFragment
     * whose layout comes from the subclass's cardLayoutId. Any other channel gets null, which
     * ChannelFragment takes as "pay directly".
     */
    public final AbsFragment newSecondaryFragment(String channelId) {
        if (PayChannelId.isCard(channelId)) {
            final Bundle arguments = new Bundle();
            arguments.putInt(AbsPayFragment.KEY_FRAGMENT_LAYOUT, cardLayoutId());
            return AbsFragment.create(CardFragment.class, arguments);
        }

        return null;
    }
}
