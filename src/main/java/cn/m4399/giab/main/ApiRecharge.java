/*
 * Runs recharge requests through one shared instance that holds the current Giab request, its
 * Marker, and the OrderModel and OrderStatus that later screens read. recharge picks one of three
 * paths. A channel id or a channel memo starts a pay with no screen, whose result goes to
 * onPadFinished. With neither, GiabActivity is launched with a first fragment and the recharge is
 * marked as running. Each path validates the request with GiabChecker, and failures go to the
 * request's callback. finish clears the request, marker and running flag, while order and status
 * stay until the next recharge replaces them.
 */
package cn.m4399.giab.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.channel.AbsPayFragment;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.GiabFactory;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.channel.config.PayConfigFragment;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.order.status.OrderStatus;
import cn.m4399.giab.order.status.OrderStatusFragment;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.app.AbsFragment;

public class ApiRecharge {
    /**
     * Created eagerly; singleton() returns this same instance every time.
     */
    private static final ApiRecharge sInstance = new ApiRecharge();
    /**
     * Shared by both no-screen paths, which register it with the application context.
     */
    private final QQWalletHandler qqWalletHandler = new QQWalletHandler();

    private Giab giab;
    /**
     * Goes true only after a screen recharge launches GiabActivity and back to false in finish.
     * While it is true, GiabChecker refuses another screen recharge as a repeat call. The
     * no-screen paths never set it.
     */
    private boolean sInRecharging;
    private Marker marker;
    private OrderModel order;
    private OrderStatus status;

    public static ApiRecharge singleton() {
        return sInstance;
    }

    /**
     * Fetches the pay config with the app key and union. On success the result goes to listener.
     * On failure the error goes to the callback through onPadFinished, and listener is not called.
     */
    private void getNoUiConfig(final AlListener<PayConfig> listener) {
        GiabProvider.get().feedPayConfig(giab.app().key(), giab.app().union(), new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                if (result.success()) {
                    listener.onFinished(result);
                } else {
                    onPadFinished(new GiabResult(result.code(), result.success(), result.message()));
                }
            }
        });
    }

    /**
     * Returns null when the mark is null or empty and there is no marker instance;
     * GiabChecker.checkMarker then aborts with the invalid mark message.
     */
    private Marker newMarker(Giab giab) {
        // A static mark takes priority over a marker instance.
        String outerMark = giab.mark();
        if (!TextUtils.isEmpty(outerMark)) {
            return new Marker(outerMark);
        }
        if (giab.marker() != null) {
            return new Marker(giab.marker());
        }
        return null;
    }

    /**
     * The result takes its code and success flag from the pay, but its details from the current
     * OrderStatus, which the no-screen paths create just before starting the pay.
     */
    private AlListener<Void> newNoUiListener() {
        return new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                onPadFinished(new GiabResult(result.code(), result.success(), orderStatus().details));
            }
        };
    }

    /**
     * Returns true when the request is not ready. In that case it first sets up AlContext from the
     * activity if no app context exists yet, then shows the restore error toast. It then marks any
     * existing status as ABORT with that message and finishes a valid activity.
     */
    public boolean abortIfCorrupted(FragmentActivity activity) {
        boolean notInitialized = !isReady();
        if (notInitialized) {
            if (AlChecker.isActivityValid(activity) && AlContext.appContext() == null) {
                AlContext.init(new AlContext.Options().appContext(activity));
            }
            final int errorMsgId = R.string.giab_msg_restore_error;
            ActivityExt.showToast(errorMsgId);
            if (status != null) {
                status.code(GiabResult.ABORT).details(errorMsgId);
            }
            if (AlChecker.isActivityValid(activity)) {
                activity.finish();
            }
        }
        return notInitialized;
    }

    /**
     * Holds the same instance lock as onFinished and onUserError, so their giab checks run wholly
     * before or after this clearing. Afterwards giab() returns null.
     */
    synchronized void finish() {
        marker = null;
        giab = null;
        sInRecharging = false;
    }

    /**
     * Needs a current giab and a loaded pay config with at least one channel. It tries the
     * remembered channel first, then the first channel in config order that passes three tests:
     * the factory supports it for the app union, it is not in maintenance state, and it accepts
     * the order money. Returns null when none qualifies.
     */
    public String firstChannel() {
        GiabFactory factory = GiabProvider.get().giabFactory();
        PayConfig payConfig = GiabProvider.get().payConfig();

        // Runs before the read, so a remembered wechat channel made stale by a changed config is
        // cleared first.
        GiabPref.cleanHistoryWechatIfNeed(payConfig);

        // With nothing remembered, the first config channel's id is the default. For example, no
        // saved id and channels [A, B] make A the first try.
        String preChannel = GiabPref.getChannelId(payConfig.channels.get(0).id);
        PayChannel channel = payConfig.channel(preChannel);
        int money = giab.order().money();
        boolean supportExcess = giab.supportExcess();
        boolean hasCommodity = giab.order().hasCommodity();
        // channel is null when the remembered id is absent from the current config, which sends
        // the choice to the loop.
        if (factory.supportChannel(giab.app().union(), preChannel)
                && channel != null && !channel.inMtState
                && channel.supportMoney(money, supportExcess, hasCommodity)) {
            return preChannel;
        }
        for (PayChannel ch : payConfig.channels) {
            if (!factory.supportChannel(giab.app().union(), ch.id)) {
                continue;
            }
            if (!ch.inMtState && ch.supportMoney(money, supportExcess, hasCommodity)) {
                return ch.id;
            }
        }

        return null;
    }

    public Giab giab() {
        return giab;
    }

    /**
     * GiabActivity aborts whenever this returns false.
     */
    public boolean isReady() {
        return giab != null && giab.user() != null && !giab.user().isNull()
                && (giab.mark() != null || giab.marker() != null) && giab.config() != null
                && GiabProvider.get().hadInit();
    }

    public Marker marker() {
        return marker;
    }

    /**
     * Reports the current status only while a screen recharge runs or for a pad request, and only
     * when a callback exists. The status must already be set; rechargeImpl sets it before the
     * running flag goes true.
     */
    public synchronized void onFinished() {
        AlLog.v("*****************: %s, %s, %s, callback alive? %s", sInRecharging, order, status, giab != null && giab.callback() != null);
        if (giab != null && (sInRecharging || giab.isPad()) && giab.callback() != null) {
            GiabResult result = new GiabResult(status.code, status.success(), status.details);
            giab.callback().onRechargeFinished(result, giab.order());
        }
    }

    /**
     * The no-screen paths and failed config fetches deliver their results here.
     */
    public void onPadFinished(GiabResult result) {
        AlLog.v("====== Pad finished: %s, callback alive? %s", result, giab().callback() != null);
        if (giab.callback() != null) {
            giab.callback().onRechargeFinished(result, giab.order());
        }
    }

    /**
     * Reports USER_INFO_MISS with the invalid-user message; GiabChecker calls this when the user
     * is missing.
     */
    public synchronized void onUserError() {
        if (giab != null && giab.callback() != null) {
            GiabResult result = new GiabResult(GiabResult.USER_INFO_MISS, false, Res.getString(R.string.error_user_invalid));
            giab.callback().onRechargeFinished(result, giab.order());
        }
    }

    /**
     * Login and logout both replace the request's user, which isReady checks.
     */
    public void onUserLogin(GiabUser user) {
        giab.user(user);
    }

    public void onUserLogout(GiabUser user) {
        giab.user(user);
    }

    public OrderModel orderModel() {
        return order;
    }

    public OrderStatus orderStatus() {
        return status;
    }

    /**
     * A null callback is only logged and nothing is reported, since every result goes through the
     * callback.
     */
    public void recharge(Activity activity, Giab giab) {
        if (giab.callback() == null) {
            AlLog.e("recharge callback CANNOT be null!");
            return;
        }

        // Configures for order.
        GiabOrder order = giab.order();
        // Pad requests are forced to the pad source before the provider takes the order's source.
        if (giab.isPad()) {
            order.source(GiabProvider.SRC_PAD);
        }
        GiabProvider.get().source(order.source());

        final String chId = giab.channelId();
        final GiabModel.ChannelMemo chMemo = giab.channelMemo();
        AlLog.v("----------------: %s, %s", giab.channelId(), giab.channelMemo());
        // A non-empty channel id wins over a channel memo; with neither, the screen path runs.
        if (!TextUtils.isEmpty(chId)) {
            rechargeImpl(activity, giab, chId);
        } else if (chMemo != null && chMemo.nonNull()) {
            rechargeImpl(activity, giab, chMemo);
        } else {
            rechargeImpl(activity, giab);
        }
    }

    /**
     * Screen path. It validates the request, prepares the provider, factory, order and status,
     * then launches GiabActivity with the first fragment.
     */
    private void rechargeImpl(Activity activity, Giab giab) {
        // A repeat of a running UI recharge is refused below and keeps the running giab and marker.
        if (!sInRecharging) {
            this.giab = giab;
            marker = newMarker(giab);
        }

        AlLog.v("*****************: %s, %s", sInRecharging, giab);
        // Passing the running flag makes a second call during a screen recharge abort as a repeat
        // call.
        if (new GiabChecker().check(this.sInRecharging, giab, activity)) {
            GiabProvider provider = GiabProvider.get();
            if (!provider.hadInit()) {
                // The provider is initialized lazily with this request's config on first use.
                provider.initialize(giab.config());
            }

            // Checks for payment mode.
            GiabFactory factory = provider.createFactory(giab.mode());
            // An app union that the mode's factory does not support ends the path here with ABORT,
            // and the running flag stays false.
            if (!factory.supportApp(giab.app().union())) {
                // Returns the mode error.
                GiabResult error = new GiabResult(GiabResult.ABORT, false, Res
                        .getString(R.string.error_mode_not_support));
                giab.callback().onRechargeFinished(error, giab.order());
                return;
            }
            provider.onNewGiab(giab);

            this.order = new OrderModel(giab.order().money());
            // The status starts as CANCELLED, so closing the screen without paying reports a
            // cancellation.
            this.status = new OrderStatus(GiabResult.CANCELLED).details(R.string.status_cancelled_details);

            Class<? extends AbsFragment> fragCls;
            Bundle args = new Bundle();
            if (provider.hasPayConfig()) {
                // Adds pay fragment to host, which as the default one.
                final String channelId = firstChannel();
                // With no usable channel, the status screen opens with ABORT and the no-channel
                // message instead of a pay screen.
                if (channelId == null) {
                    status.code(GiabResult.ABORT).details(R.string.config_no_available_channel);
                    fragCls = OrderStatusFragment.class;
                } else {
                    order.withChannel(channelId);
                    args.putInt(AbsPayFragment.KEY_FRAGMENT_LAYOUT, factory.channelLayoutId());
                    fragCls = ChannelFragment.class;
                }
            } else {
                // Start config to load config primarily.
                fragCls = PayConfigFragment.class;
            }
            GiabActivity.Launcher(activity).fragment(fragCls).args(args).start(GiabResult.GIAB_MSG);

            // Set only after the launch, so the checks above still saw the earlier value.
            sInRecharging = true;
        }
    }

    /**
     * Channel id path. It always replaces the request and marker, and checks with a false flag, so
     * it is never refused as a repeat. Order and status are built only after the config arrives.
     * The factory's pay for chId then runs without a screen, and its result reaches onPadFinished
     * through newNoUiListener.
     */
    private void rechargeImpl(final Activity activity, final Giab giab, final String chId) {
        this.giab = giab;
        marker = newMarker(giab);
        AlLog.v("+++++++++++++++++: %s", giab);
        if (new GiabChecker().check(false, giab, activity)) {
            //// 获取支付配置，在得到可用支付渠道之后继续执行
            getNoUiConfig(new AlListener<PayConfig>() {
                @Override
                public void onFinished(AlResult<PayConfig> result) {
                    if (result.success()) {
                        order = new OrderModel(giab.order().money()).withChannel(chId);
                        status = new OrderStatus(GiabResult.CANCELLED)
                                .details(R.string.status_cancelled_details);

                        //// 发起支付
                        GiabFactory factory = GiabProvider.get().createFactory(giab.mode());
                        factory.newPayImpl(chId)
                                .doNoUiPay(activity, newNoUiListener());
                    } else {
                        onPadFinished(new GiabResult(result.code(), false, result.message()));
                    }
                }
            });

            // Registered as soon as the config fetch starts, not after it returns.
            qqWalletHandler.registerReceiver(activity.getApplicationContext());
        }
    }

    /**
     * Memo path. It works like the channel id path but pays with the memo's id and its arg3rd, and
     * accepts only a static mark.
     */
    private void rechargeImpl(final Activity activity, final Giab giab, final GiabModel.ChannelMemo chMemo) {
        this.giab = giab;
        //// 此处只支持静态 mark
        final String outerMark = giab.mark();
        // A request that has only a marker instance aborts here, before GiabChecker runs.
        if (TextUtils.isEmpty(outerMark)) {
            GiabResult result = new GiabResult(GiabResult.ABORT, false, Res
                    .getString(R.string.error_mark_static_only));
            giab.callback().onRechargeFinished(result, giab.order());
            return;
        }
        marker = new Marker(outerMark);

        AlLog.v("==================: %s", giab);
        if (new GiabChecker().check(false, giab, activity)) {
            //// 获取支付配置，在得到可用支付渠道之后继续执行
            getNoUiConfig(new AlListener<PayConfig>() {
                @Override
                public void onFinished(AlResult<PayConfig> result) {
                    if (result.success()) {
                        order = new OrderModel(giab.order().money()).withChannel(chMemo.id);
                        status = new OrderStatus(GiabResult.CANCELLED)
                                .details(R.string.status_cancelled_details);

                        //// 发起支付
                        GiabFactory factory = GiabProvider.get().createFactory(giab.mode());
                        factory.newPayImpl(chMemo.id).doNoUiPay(activity, chMemo.arg3rd, newNoUiListener());

                        // On this path the receiver is registered only after the config fetch
                        // succeeds.
                        qqWalletHandler.registerReceiver(activity.getApplicationContext());
                    } else {
                        onPadFinished(new GiabResult(result.code(), false, result.message()));
                    }
                }
            });
        }
    }
}
