/*
 * Fetches and caches the pay config with two chained posts. startRequest gets the PayConfig for
 * the app key and union, then requestChannels fetches the channel list for that config's union and
 * feeds it in. The cached key, union and source decide whether a later call can reuse the config.
 * feed either answers from the cache or starts a fresh request. forward can also park one listener
 * while a request is running, and forwardIfNeed hands it the same result when that request ends.
 * requesting stays true from the start of a request until the config post fails or the channel
 * reply arrives.
 */
package cn.m4399.giab.provider;

import android.text.TextUtils;

import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.AlText;
import cn.m4399.giab.support.network.Request;

import java.util.HashMap;
import java.util.Map;

class ConfigProvider {
    private static final String API_GIAB_CONFIG = ApiProvider.GIAB_OPE + "config.html";

    /**
     * These identify the cached config: refreshCache sets key and union when a request starts, and
     * a successful channel reply sets all three to the values that produced payConfig.
     */
    String appKey;
    String appUnion;
    String source;
    PayConfig payConfig;
    private boolean requesting;
    /**
     * Only one waiting listener is held; a second forward call during the same request overwrites
     * the first.
     */
    private AlListener<PayConfig> forward;

    /**
     * The config is reusable when the union or the key matches, each compared only after
     * AlText.nonEmpty is checked, and the source is equal. TextUtils.equals treats two nulls as
     * equal, so a null source matches a null cached source.
     */
    private boolean isReusable(String incomingAppKey, String incomingUnion, String src) {
        boolean cachedUnion = AlText.nonEmpty(incomingUnion, appUnion)
                && TextUtils.equals(incomingUnion, appUnion);
        boolean cachedKey = AlText.nonEmpty(incomingAppKey, appKey)
                && TextUtils.equals(incomingAppKey, appKey);
        boolean cachedSrc = TextUtils.equals(src, source);

        return (cachedUnion || cachedKey) && cachedSrc;
    }

    /**
     * Only key and union are replaced here; source keeps its old value until a channel fetch
     * succeeds.
     */
    private void refreshCache(String appKey, String appUnion) {
        this.appUnion = appUnion;
        this.appKey = appKey;
        payConfig = null;
    }

    void feed(String appKey, String appUnion, String src, final AlListener<PayConfig> listener) {
        AlLog.v("appKey: %s:%s, appUnion: %s:%s, source: %s:%s",
                appKey, this.appKey, appUnion, this.appUnion, src, this.source);

        // Unlike forward, feed never waits on a running request: without a usable cache it always
        // starts another request.
        if (isReusable(appKey, appUnion, src)) {
            if (hasPayConfig()) {
                AlLog.v("Use previous pay config in memory cache");
                // The cached path calls the listener synchronously, before feed returns.
                listener.onFinished(new AlResult<>(AlResult.OK, payConfig));
                return;
            }
        }

        startRequest(appKey, appUnion, src, listener);
    }

    void forward(String appKey, String appUnion, String src, AlListener<PayConfig> listener) {
        AlLog.v("appKey: %s:%s, appUnion: %s:%s, source: %s:%s",
                appKey, this.appKey, appUnion, this.appUnion, src, this.source);

        if (isReusable(appKey, appUnion, src)) {
            if (hasPayConfig()) {
                AlLog.v("Use previous pay config in memory cache");
                listener.onFinished(new AlResult<>(AlResult.OK, payConfig));
            } else if (requesting) {
                // A request for the same app is already running, so the listener is parked rather
                // than sending a duplicate request.
                forward = listener;
            } else {
                startRequest(appKey, appUnion, src, listener);
            }
        } else {
            startRequest(appKey, appUnion, src, listener);
        }
    }

    PayConfig provide() {
        return payConfig;
    }

    /**
     * A config without channels counts as absent, so callers fetch again instead of using it.
     */
    boolean hasPayConfig() {
        if (payConfig != null) {
            return payConfig.channels.size() != 0;
        }

        return false;
    }

    private void startRequest(final String initAppKey, String initAppUnion, final String src,
                              final AlListener<PayConfig> listener) {
        requesting = true;

        // Clear the cached values to let hasPayConfig() return false
        refreshCache(initAppKey, initAppUnion);

        // The config post sends app_union, app_key and a fixed sdk_version.
        Request.post().api(API_GIAB_CONFIG)
                .body("app_union", initAppUnion)
                .body("app_key", initAppKey)
                .body("sdk_version", "2.9.6-SNAPSHOT")
                .execute(PayConfig.class, new AlListener<PayConfig>() {
                    @Override
                    public void onFinished(AlResult<PayConfig> result) {
                        if (result.success()) {
                            // The config is stored at once, so provide() returns it before its
                            // channels arrive; requesting stays true through the channel fetch.
                            payConfig = result.data();
                            requestChannels(payConfig, initAppKey, src, listener);
                        } else {
                            // On failure, the caller's listener and any parked forward listener
                            // both get the same failed result.
                            requesting = false;
                            listener.onFinished(result);
                            forwardIfNeed(result);
                        }
                    }
                });
    }

    private void requestChannels(final PayConfig payConfig, final String initAppKey,
                                 final String src, final AlListener<PayConfig> listener) {
        // Fetch the channel list for the game union of the pay config.
        Map<String, String> body = new HashMap<>();
        // The union comes from the returned config, not from the caller's argument.
        body.put("game_union", payConfig.appUnion);
        body.put("sdk_version", "2.9.6-SNAPSHOT");
        if (!TextUtils.isEmpty(src)) {
            body.put("source", src);
        }

        Request.post().api(ApiProvider.GIAB_BASE)
                .params("ac", "channelcon")
                .body(body)
                .execute(ChannelConf.class, new AlListener<ChannelConf>() {
                    @Override
                    public void onFinished(AlResult<ChannelConf> result) {
                        // Cleared for success and failure alike, so a later forward call no longer
                        // parks its listener.
                        requesting = false;
                        final AlResult<PayConfig> out;
                        if (result.success()) {
                            // source is recorded only here, so isReusable matches a source only
                            // after a full fetch with that source has succeeded.
                            ConfigProvider.this.source = src;
                            ConfigProvider.this.appKey = initAppKey;
                            ConfigProvider.this.appUnion = payConfig.appUnion;
                            // With them the config itself, which a newer request may have cleared.
                            ConfigProvider.this.payConfig = payConfig;

                            // The channels come from ChannelConf already sorted by ascending rank.
                            payConfig.feedChannels(result.data().channelList);
                            out = new AlResult<>(AlResult.OK, payConfig);
                            listener.onFinished(out);
                        } else {
                            out = new AlResult<>(result);
                            listener.onFinished(new AlResult<PayConfig>(out));
                        }
                        // The parked listener gets the same outcome as the caller's listener.
                        forwardIfNeed(out);
                    }
                });
    }

    private void forwardIfNeed(AlResult<PayConfig> result) {
        if (forward != null) {
            forward.onFinished(result);
            // Cleared after the call, so a parked listener is called at most once.
            forward = null;
        }
    }
}
