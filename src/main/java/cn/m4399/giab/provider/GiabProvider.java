/*
 * A process-wide singleton that holds the SDK's state and routes calls to the config and youbi
 * providers. initialize stores the GiabConfig and sets up AlContext, and hadInit needs both. model
 * checks the app, sets the source to pad, fetches the config through ConfigProvider.feed and
 * builds a GiabModel with ModelProvider. onNewGiab refreshes the config and, once that succeeds,
 * onNewUser fetches the user's youbi balance. mSource is shared: whatever source() or model() last
 * set is sent with every later config fetch.
 */
package cn.m4399.giab.provider;

import android.content.Context;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.channel.GiabFactory;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;

/**
 * Use these api to provide the Giab.
 */
public final class GiabProvider {
    /**
     * Removing the prefix leaves "giab", which the static block passes to AlContext.initLog
     * together with the full package name.
     */
    public static final String SDK_NAME = "cn.m4399.giab".replace("cn.m4399.", "");
    /**
     * onNewUser skips the balance fetch for an app whose union equals this value.
     */
    public static final String UNION_GAME_BOX = "43998";
    public static final String SRC_PAD = "pad";
    private static final GiabProvider sInstance = new GiabProvider();

    private final ConfigProvider mConfigProvider;
    private final YoubiProvider mYoubiProvider;
    private GiabConfig mGiabConfig;
    private GiabFactory mGiabFactory;
    private String mSource;

    static {
        AlContext.initLog(SDK_NAME, "cn.m4399." + SDK_NAME);
    }

    private GiabProvider() {
        mConfigProvider = new ConfigProvider();
        mYoubiProvider = new YoubiProvider();
    }

    public static GiabProvider get() {
        return sInstance;
    }

    /**
     * Each call replaces the stored factory; giabFactory returns null until this has been called.
     */
    public GiabFactory createFactory(int mode) {
        mGiabFactory = GiabFactory.newFactory(mode);

        return mGiabFactory;
    }

    public GiabFactory giabFactory() {
        return mGiabFactory;
    }

    /**
     * Fetch payConfig and channels, reusing the cached ones if they match.
     *
     * @param listener Emit error code if failed, or {@link PayConfig} if succeed.
     */
    public void feedPayConfig(String appKey, String appUnion,
                              AlListener<PayConfig> listener) {
        mConfigProvider.feed(appKey, appUnion, mSource, listener);
    }

    /**
     * If payConfig cached, use it. If it is not cached and no request, fetching now. Or wait
     * the accomplishment of previous request.
     */
    public void forwardPayConfig(final String appKey, final String appUnion,
                                 AlListener<PayConfig> listener) {
        mConfigProvider.forward(appKey, appUnion, mSource, listener);
    }

    public PayConfig payConfig() {
        return mConfigProvider.provide();
    }

    public boolean hasPayConfig() {
        return mConfigProvider.hasPayConfig();
    }

    public GiabConfig giabConfig() {
        return mGiabConfig;
    }

    public boolean hadInit() {
        // Both are needed: a stored GiabConfig and the application context that initialize hands
        // to AlContext.
        return mGiabConfig != null && AlContext.appContext() != null;
    }

    /**
     * Initialize the SDK with the given {@link GiabConfig}.
     */
    public GiabResult initialize(GiabConfig config) {
        Context context = config.appContext();
        AlContext.init(new AlContext.Options()
                .appContext(context)
                .userAgent("giab")
                .debuggable(config.debuggable()));

        mGiabConfig = config;
        AlLog.v("SDK initialized, version is %s+%s",
                "2.9.6-SNAPSHOT", 97);

        return GiabResult.OK;
    }

    public void model(GiabApp app, final GiabModel.Callback callback) {
        // The init check comes before the app check, so an uninitialized SDK always reports "Sdk
        // Not init!".
        if (!hadInit()) {
            callback.onResult(new GiabResult(GiabResult.FAILED, false, "Sdk Not init!"), null);
            return;
        } else if (app == null || app.isNull()) {
            GiabResult result = new GiabResult(GiabResult.FAILED,
                    false, Res.getString(R.string.app_invalid));
            callback.onResult(result, null);
            return;
        }

        // model always sets the source to pad, overwriting any value set through source().
        mSource = SRC_PAD;
        mConfigProvider.feed(app.key(), app.union(), mSource, new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                if (result.success()) {
                    // A config with no channels is reported as a failure with the
                    // no-available-channel message; ModelProvider reads channel 0, so it needs a
                    // non-empty list.
                    if (hasPayConfig()) {
                        new ModelProvider().provide(result.data(), callback);
                    } else {
                        String msg = Res.getString(R.string.config_no_available_channel);
                        callback.onResult(new GiabResult(
                                GiabResult.FAILED, false, msg),
                                null);
                    }
                } else {
                    // On failure the code, success flag and message are copied into the
                    // GiabResult.
                    callback.onResult(new GiabResult(
                            result.code(), result.success(), result.message()), null);
                }
            }
        });
    }

    public void onNewUser(GiabUser user) {
        final Giab giab = ApiRecharge.singleton().giab();
        // The fetch is skipped when there is no current Giab, when its app is the game box union,
        // or when that Giab has no user.
        if (giab == null
                || UNION_GAME_BOX.equals(giab.app().union())
                || giab.user() == null) {
            return;
        }

        // YoubiProvider.feed skips the request when it already holds a known balance for this user
        // id.
        mYoubiProvider.feed(user.id());
    }

    /**
     * Refresh the pay config for the new Giab, then the youbi balance of its user.
     */
    public void onNewGiab(final Giab giab) {
        mGiabConfig = giab.config();
        // The fetch uses whatever source was last set through source() or model().
        mConfigProvider.feed(giab.app().key(), giab.app().union(), mSource,
                new AlListener<PayConfig>() {
                    @Override
                    public void onFinished(AlResult<PayConfig> result) {
                        if (result.success()) {
                            // The balance is fetched only after the config succeeds, because
                            // YoubiProvider builds its request from payConfig().appUnion.
                            onNewUser(giab.user());
                        }
                    }
                });
    }

    public double youbi() {
        // Returns the cached balance, which is -1 while it is unknown.
        return mYoubiProvider.provide();
    }

    /**
     * Query youbi balance; if policy is true, the cached value is not used.
     */
    public void youbi(AlListener<Double> listener, boolean policy) {
        // policy is passed on as forceRefresh.
        mYoubiProvider.provide(listener, policy);
    }

    public void source(String source) {
        // The new source takes effect with the next config fetch.
        mSource = source;
    }
}
