/*
 * Turns a fetched PayConfig into the GiabModel given to the callback. Each channel is wrapped and
 * the list is sorted by GiabModel.Channel's natural order. The channel saved in preferences is
 * marked as selected, or the first channel when none matches. The config's protocol name, link and
 * checked flag are added.
 */
package cn.m4399.giab.provider;

import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.main.GiabPref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ModelProvider {
    void provide(PayConfig payConfig, GiabModel.Callback callback) {
        // This needs at least one channel. GiabProvider.model calls it only after hasPayConfig,
        // and the first channel is both the default selection and the fallback passed to
        // getChannelId.
        PayChannel firstChannel = payConfig.channels.get(0);
        GiabModel.Channel channel = new GiabModel.Channel(firstChannel);
        String lastChannel = GiabPref.getChannelId(firstChannel.id);

        List<GiabModel.Channel> channels = new ArrayList<>();
        for (PayChannel it : payConfig.channels) {
            channels.add(new GiabModel.Channel(it));
            // If several channels share the saved id, the last one wins; if none matches, the
            // first channel stays selected.
            if (it.id.equals(lastChannel)) {
                channel = new GiabModel.Channel(it);
            }
        }
        // Sorting happens after the selection is made, so the selected channel is a separate
        // wrapper and does not depend on list position.
        Collections.sort(channels);

        GiabModel.Protocol protocol = new GiabModel.Protocol(
                payConfig.protocolName, payConfig.protocolLink, payConfig.protocolChecked);
        GiabModel model = new GiabModel(channels, channel, protocol);

        callback.onResult(GiabResult.OK, model);
    }
}
