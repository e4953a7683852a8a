/*
 * Holds the result of a model request: the list of pay channels, one recommended channel and the
 * recharge protocol, delivered together with a GiabResult through Callback. Channel copies its
 * fields from a PayChannel and sorts by rank. Protocol keeps its checked state in step with
 * GiabPref, and ChannelMemo pairs a channel id with an argument for Giab.channel(id, arg3rd).
 */
package cn.m4399.giab.api;

import android.text.TextUtils;

import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.impl.AbsPayImpl;
import cn.m4399.giab.main.GiabPref;

import java.util.List;

/**
 * To describe the model of plugin when receiving from api.
 */
public class GiabModel {
    /**
     * Fixed channel id strings; Channel.id is also a String, so compare them with equals rather
     * than ==.
     */
    public static final String YouBi = "0";

    public static final String QQWallet = "39";

    public static final String AliPay = "77";

    public static final String YiKaTong = "222";

    public static final String WechatMg = "55";

    public static final String WechatH5 = "54";
    /**
     * The fields are final, but the list is stored as given, so its contents can still change.
     */
    public final List<Channel> channels;
    public final Channel recommend;
    public final Protocol protocol;

    public GiabModel(List<Channel> channels, Channel recommend, Protocol protocol) {
        this.channels = channels;
        this.recommend = recommend;
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return "GiabModel{" +
            "channels=" + channels +
            ", recommend='" + recommend + '\'' +
            ", protocol=" + protocol +
            '}';
    }

    public interface Callback {
        void onResult(GiabResult result, GiabModel model);
    }

    /**
     * Data structure for recharge protocol.
     */
    public static class Protocol {
        public final String name;
        public final String link;
        public final boolean defaultChecked;
        /**
         * Not final: setChecked changes it, while defaultChecked keeps the value passed to the
         * constructor.
         */
        public boolean checked;

        public Protocol(String name, String link, boolean defaultChecked) {
            this.name = name;
            this.link = link;
            this.defaultChecked = defaultChecked;
            // The initial checked value comes from the saved preference, or from defaultChecked
            // while none is saved.
            this.checked = GiabPref.isProtocolChecked(defaultChecked);
        }

        public boolean isNull() {
            // TextUtils.isEmpty counts null as empty, so a protocol missing either its name or its
            // link is treated as absent.
            return TextUtils.isEmpty(name) || TextUtils.isEmpty(link);
        }

        public void setChecked(boolean checked) {
            // The preference and this object's checked field are kept in step.
            this.checked = checked;
            GiabPref.saveProtocolChecked(checked);
        }

        @Override
        public String toString() {
            return "Protocol{" +
                "name='" + name + '\'' +
                ", link='" + link + '\'' +
                ", defaultChecked=" + defaultChecked +
                ", checked=" + checked +
                '}';
        }
    }

    /**
     * To describe the channel id and a third-party argument of the channel.
     */
    public static class ChannelMemo {
        public String id;
        public String arg3rd;

        /**
         * Package-private, so only code in this package, such as Giab.channel(id, arg3rd), creates
         * memos; the fields stay public and mutable.
         */
        ChannelMemo(String id, String arg3rd) {
            this.id = id;
            this.arg3rd = arg3rd;
        }

        public boolean nonNull() {
            // True only when both id and arg3rd are non-null and non-empty.
            return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(arg3rd);
        }

        @Override
        public String toString() {
            return "{" +
                "id='" + id + '\'' +
                ", arg3rd='" + arg3rd + '\'' +
                '}';
        }
    }

    /**
     * Channels which enabled at plugin.
     */
    public static class Channel implements Comparable<Channel> {
        public final String id;
        public final String name;
        public final String iconUrl;
        public final boolean inMtState;
        private final int rank;

        public Channel(PayChannel channel) {
            this.id = channel.id;
            this.name = channel.shortName;
            this.iconUrl = channel.icoUrl;
            this.inMtState = channel.inMtState;
            // A channel in maintenance gets 100 added, which pushes it behind normal ones: rank 3
            // under maintenance becomes 103 and sorts after a normal channel of rank 50.
            this.rank = channel.rank + (inMtState ? 100 : 0);
        }

        public boolean available() {
            // Builds a fresh pay implementation for this id on every call and reports whether its
            // dependency check succeeds.
            return AbsPayImpl.newPayImpl(id).checkDepends().success();
        }

        @Override
        public int compareTo(Channel channel) {
            // Ascending by rank, so a lower rank sorts first; the subtraction gives the right sign
            // while ranks stay far from the int limits.
            return this.rank - channel.rank;
        }

        @Override
        public String toString() {
            // Leaves out rank.
            return "Channel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", inMtState=" + inMtState +
                '}';
        }
    }
}
