/*
 * Holds the string ids of known pay channels and tells whether an id is the card channel.
 */
package cn.m4399.giab.channel.config;

@SuppressWarnings("WeakerAccess")
public final class PayChannelId {

    public static final String YouBi = "0";
    public static final String YiKaTong = "222";
    public static final String WechatMp = "55";
    public static final String WechatH5 = "54";
    public static final String AliPay = "77";
    public static final String QQWallet = "39";

    /**
     * A null id gives false, since equals runs on the constant.
     */
    public static boolean isCard(String channelId) {
        return PayChannelId.YiKaTong.equals(channelId);
    }
}
