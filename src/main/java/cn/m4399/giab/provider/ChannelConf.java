/*
 * Parses the channel configuration reply: the pay_config object maps each channel id to its
 * settings, and each entry becomes a PayChannel. The list is then sorted so callers see channels
 * in ascending rank.
 */
package cn.m4399.giab.provider;

import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * offer information of channels.
 */
class ChannelConf implements ResponseModel {
    public final List<PayChannel> channelList = new ArrayList<>();

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // A reply counts as successful only with HTTP 200 and a pay_config value that is a JSON
        // object.
        return code == 200 && json.optJSONObject("pay_config") != null;
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject channels = json.optJSONObject("pay_config");
        if (channels != null) {
            Iterator<String> channelIds = channels.keys();
            while (channelIds.hasNext()) {
                String id = channelIds.next();
                JSONObject channel = channels.optJSONObject(id);
                // Entries whose value is not an object are skipped.
                if (channel != null) {
                    channelList.add(new PayChannel(id, channel));
                }
            }

            // Re-arrange them by the `rank` ascending
            Collections.sort(channelList, new Comparator<PayChannel>() {
                @Override
                public int compare(PayChannel lhs, PayChannel rhs) {
                    // Subtraction gives the order: rank 1 against rank 3 gives -2, so rank 1 comes
                    // first. Collections.sort is stable, so equal ranks keep the order in which
                    // the keys were iterated.
                    return lhs.rank - rhs.rank;
                }
            });
        }
    }
}
