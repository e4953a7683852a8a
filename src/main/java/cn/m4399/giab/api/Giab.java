/*
 * Collects the settings of one recharge request through chained setters and passes itself to the
 * ApiRecharge singleton in start, which reads them back through the plain getters. Each instance
 * begins with the provider's current GiabConfig, which config(...) may replace. The static methods
 * forward process-wide events, such as initialization, user login and logout and the id-posted
 * event, to GiabProvider and ApiRecharge. They also keep one id poster shared by all instances.
 */
package cn.m4399.giab.api;

import android.app.Activity;

import cn.m4399.giab.R;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.spi.GiabIdPoster;
import cn.m4399.giab.spi.GiabMarker;
import cn.m4399.giab.support.Res;

/**
 * Main entry within cn.m4399.giab.api
 */
public final class Giab {
    public static final int Mode_SE = 0x00000000;
    public static final int Mode_NSE = 0x00000001;
    public static final int Mode_PAD = 0x00000002;
    public static final int Mode_CP = 0x00000003;
    public static final String QQWALLET_CALLBACK_ACTION = "cn.m4399.giab.api.ACTION_QQWALLET_CALLBACK";
    public static final String QQWALLET_CALLBACK_DATA = "cn.m4399.giab.api.QQWALLET_CALLBACK_DATA";
    /**
     * Static, so one poster is shared by every Giab; getRealNameValidator returns whatever
     * setExternalIdPoster stored last, or null before any call.
     */
    private static GiabIdPoster externalIdPoster;
    /**
     * Defaults to Mode_SE, so supportExcess() is true and isPad() is false until mode(...) is
     * called.
     */
    private int mode = Mode_SE;
    private GiabConfig config;
    private GiabUser user;
    private GiabCallback callback;
    private GiabApp app;
    private GiabMarker marker;
    private GiabOrder order;
    private String mark;
    private String chId;
    private GiabModel.ChannelMemo chMemo;

    public Giab() {
        // Each instance starts from the provider's config; config(...) replaces it for this
        // instance only.
        config = GiabProvider.get().giabConfig();
    }

    public static GiabIdPoster getRealNameValidator() {
        return externalIdPoster;
    }

    public static void setExternalIdPoster(GiabIdPoster idPoster) {
        externalIdPoster = idPoster;
    }

    public static String getVersion() {
        return "2.9.6-SNAPSHOT+97";
    }

    public static GiabResult init(GiabConfig config) {
        return GiabProvider.get().initialize(config);
    }

    public static void onIdPosted() {
        ApiRecharge recharge = ApiRecharge.singleton();
        if (recharge != null) {
            // Ends the pad flow as a failure with PAD_INTERUPTED and a success flag of false; when
            // singleton() returns null the call does nothing.
            recharge.onPadFinished(new GiabResult(GiabResult.PAD_INTERUPTED, false,
                    Res.getString(R.string.status_failed_details_for_aga)));
        }
    }

    public static void onUserLogin(GiabUser user) {
        // The recharge singleton is told of the new user first, then the provider.
        ApiRecharge.singleton().onUserLogin(user);
        GiabProvider.get().onNewUser(user);
    }

    public static void onUserLogout() {
        // Passes a new empty GiabUser rather than null for the logged-out state.
        ApiRecharge.singleton().onUserLogout(new GiabUser());
    }

    public Giab app(GiabApp app) {
        this.app = app;
        return this;
    }

    public Giab order(GiabOrder order) {
        this.order = order;
        return this;
    }

    public Giab config(GiabConfig config) {
        this.config = config;
        return this;
    }

    public Giab user(GiabUser user) {
        this.user = user;
        return this;
    }

    public Giab callback(GiabCallback clbck) {
        callback = clbck;
        return this;
    }

    /**
     * Specify the channel to recharge.
     */
    public Giab channel(String chId) {
        this.chId = chId;
        return this;
    }

    /**
     * Specify the channel to recharge together with a third-party argument.
     *
     * @param chId   The id of the channel.
     * @param arg3rd The third-party argument of the channel.
     */
    public Giab channel(String chId, String arg3rd) {
        // Stores only chMemo; channelId() keeps whatever the one-argument overload set, so the two
        // overloads feed separate getters.
        chMemo = new GiabModel.ChannelMemo(chId, arg3rd);
        return this;
    }

    public Giab mode(int mode) {
        this.mode = mode;
        return this;
    }

    public Giab mark(String mark) {
        this.mark = mark;
        return this;
    }
    
    /**
     * Separate from mark(String): both the string and the marker can be set, and they are read
     * back through mark() and marker().
     */
    public Giab mark(GiabMarker marker) {
        this.marker = marker;
        return this;
    }

    public void start(Activity activity) {
        // Hands this whole builder to the singleton, which reads the settings back through the
        // getters below; setters called afterwards change the same object.
        ApiRecharge.singleton().recharge(activity, this);
    }

    public void getModel(GiabModel.Callback callback) {
        // Uses only the app set through app(...); the callback given here is separate from the
        // recharge callback.
        GiabProvider.get().model(app, callback);
    }

    public GiabApp app() {
        return app;
    }

    public GiabCallback callback() {
        return callback;
    }

    public String channelId() {
        return chId;
    }

    public GiabModel.ChannelMemo channelMemo() {
        return chMemo;
    }

    public GiabConfig config() {
        return config;
    }

    public boolean isPad() {
        // True only for Mode_PAD (2); Mode_NSE and Mode_CP make both this and supportExcess()
        // false.
        return mode == Mode_PAD;
    }

    public int mode() {
        return mode;
    }

    public String mark() {
        return mark;
    }
    
    public GiabMarker marker() {
        return marker;
    }
    
    public GiabOrder order() {
        return order;
    }

    public boolean supportExcess() {
        return mode == Mode_SE;
    }

    public GiabUser user() {
        return user;
    }

    @Override
    public String toString() {
        // Leaves out chId, chMemo, mark and callback.
        return "Giab{mode=" + mode + ", config=" + config + ", user=" + user + ", app=" + app + ", order="
            + order + ", marker=" + marker +'}';
    }
}
