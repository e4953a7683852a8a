/*
 * Holds the app's payment settings taken from a server response. parse fills the scalar fields,
 * with defaults for missing keys, but never touches the channel list; feedChannels sets that list.
 * PayChannel reads upperLimit through the provider to cap every amount match.
 */
package cn.m4399.giab.channel.config;

import cn.m4399.giab.support.JSONLint;
import cn.m4399.giab.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayConfig implements ResponseModel {

    private static final int DEFAULT_UPPER_LIMIT = 200;

    public String appUnion;

    public String appType;

    public int upperLimit;

    public boolean hasPoundage;

    public Currency currency;

    public String padMqAppId;

    // User protocol
    public String protocolName;
    public String protocolLink;
    public boolean protocolChecked;

    // Support pay channels
    public List<PayChannel> channels = new ArrayList<>();

    /**
     * Linear search that returns the first channel with this id, or null when none matches,
     * including for a null id.
     */
    public PayChannel channel(String channelId) {
        for (PayChannel channel : channels) {
            if (channel.id.equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Stores the caller's list itself, replacing the previous one.
     */
    public void feedChannels(List<PayChannel> channels) {
        this.channels = channels;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject response) {
        // Requires HTTP 200, a code field equal to "100" and a non-empty result field, as checked
        // by JSONLint.
        return httpCode == 200 && new JSONLint().same("100", "code")
                .notEmpty("result").on(response);
    }

    @Override
    public void parse(JSONObject response) {
        this.appUnion = response.optString("app_union");
        this.appType = response.optString("app_type", "app");
        // Caps every PayChannel amount match; 200 when the key is absent.
        this.upperLimit = response.optInt("pay_upper_limit", DEFAULT_UPPER_LIMIT);
        this.hasPoundage = response.optBoolean("app_have_poundage", true);

        this.currency = new Currency(response.optString("app_currency_name", "GC"),
                response.optInt("app_currency_rate", 100));

        this.padMqAppId = response.optString("mq_app_id", "1610115945");

        // Protocol
        this.protocolName = response.optString("pay_protocol_name", "");
        this.protocolLink = response.optString("pay_protocol_link", "");
        this.protocolChecked = response.optBoolean("pay_protocol_checked", false);
    }

    /**
     * The currency name and rate the app uses.
     */
    public static final class Currency {
        public final String name;
        public final int rate;

        Currency(String name, int rate) {
            this.name = name;
            this.rate = rate;
        }
    }
}
