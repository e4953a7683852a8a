package cn.m4399.giab.main;

import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.persist.SdkPreference;

public class GiabPref {
    private static final String KEY_PROTOCOL_CHECKED = "GiabPref.KEY_PROTOCOL_CHECKED";
    private static final String KEY_LATEST_CHANNEL = "GiabPref.KEY_GIAB_LATEST_CHANNEL";
    private static final String KEY_WECHAT_CHANNEL = "GiabPref.KEY_WECHAT_CHANNEL";

    /**
     * Clears the remembered channel when it is the wechat H5 channel ("54") and the
     * available wechat channels ("54"/"55") changed since the last save, then saves
     * the current wechat channel state.
     */
    public static void cleanHistoryWechatIfNeed(PayConfig config) {
        // An empty default means no channel has been remembered.
        String memoChannel = getChannelId("");
        String prevWechat = getWechatId();
        boolean hasWechatH5 = config.channel(PayChannelId.WechatH5) != null;
        boolean hasWechatMp = config.channel(PayChannelId.WechatMp) != null;
        AlLog.v("### memoChannel: %s prevWechat: %s, hasWechatH5: %s, hasWechatMp: %s",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp);
        // Only a remembered wechat H5 channel ("54") is ever cleared.
        if (PayChannelId.WechatH5.equals(memoChannel)) {
            if (PayChannelId.WechatH5.equals(prevWechat) && hasWechatH5 && hasWechatMp) {
                // Only H5 was available before, now both are
                saveChannelId("");
            }
            if ("5455".equals(prevWechat) && hasWechatH5 && !hasWechatMp) {
                // Both were available before, now only H5 is
                saveChannelId("");
            }
        }
        // Saved on every call, so the next call compares against this config's state.
        saveWechatId(hasWechatH5, hasWechatMp);

        AlLog.v("*** currChannel: %s currWechat: %s", getChannelId(""), getWechatId());
    }

    /**
     * Gets channel id.
     *
     * @param defaultIfEmpty the default if empty
     * @return the channel id
     */
    public static String getChannelId(String defaultIfEmpty) {
        return SdkPreference.get(KEY_LATEST_CHANNEL, defaultIfEmpty);
    }

    private static String getWechatId() {
        return SdkPreference.get(KEY_WECHAT_CHANNEL, "");
    }

    /**
     * Is protocol checked boolean.
     *
     * @param defaultValue the default value
     * @return the boolean
     */
    public static boolean isProtocolChecked(boolean defaultValue) {
        return SdkPreference.get(KEY_PROTOCOL_CHECKED, defaultValue);
    }

    /**
     * Save channel id.
     *
     * @param channelId the channel id
     */
    public static void saveChannelId(String channelId) {
        AlLog.v("--- save channel: %s", channelId);
        SdkPreference.set(KEY_LATEST_CHANNEL, channelId);
    }

    /**
     * Save protocol checked.
     *
     * @param checked the checked
     */
    public static void saveProtocolChecked(boolean checked) {
        SdkPreference.set(KEY_PROTOCOL_CHECKED, checked);
    }

    /**
     * State encoding: "5455" both, "54" H5 only, "55" the other only, "" neither.
     */
    private static void saveWechatId(boolean hasWechatH5, boolean hasWechatMp) {
        String id;
        if (hasWechatH5 && hasWechatMp) {
            id = "5455";
        } else if (hasWechatH5) {
            id = PayChannelId.WechatH5;
        } else if (hasWechatMp) {
            id = PayChannelId.WechatMp;
        } else {
            id = "";
        }
        SdkPreference.set(KEY_WECHAT_CHANNEL, id);
    }
}
