/*
 * Runs one payment through a third-party channel. A subclass is picked by channel id, then doPay
 * checks the user and order, requests a mark, posts the order and hands the server response to the
 * subclass's do3rdPay. Order data, order status and the Giab handle all come from the ApiRecharge
 * singleton, so subclasses report a channel outcome by writing orderStatus before calling back,
 * and the posting code reads it from there. The doNoUiPay variants also watch the activity for a
 * pause followed by a resume, then run one server inquiry when needInquiry is set. A progress
 * dialog is shown while posting and closed through dismissProgress as outcomes are reported.
 */
package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.component.ActivityLifecycle;
import cn.m4399.giab.component.dialog.ProgressDialog;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabPref;
import cn.m4399.giab.main.Marker;
import cn.m4399.giab.order.Inquiry;
import cn.m4399.giab.order.InquiryRule;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.order.OrderPoster;
import cn.m4399.giab.order.status.OrderStatus;
import cn.m4399.giab.provider.ApiProvider;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.spi.GiabMarker;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlCreator;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.JSONLint;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.network.JsonModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsPayImpl {
    /**
     * Maps each PayChannelId value to its implementation class; it is filled once in the static
     * block and only read by newPayImpl.
     */
    private static final Map<String, Class<? extends AbsPayImpl>> sImplMaps;
    /**
     * Set by onResume the first time it starts an inquiry and never cleared in this class, so an
     * instance runs at most one inquiry.
     */
    private boolean hadStartInquiry;
    /**
     * Time in milliseconds that onResume subtracts from the resume time; this class reads it but
     * does not set it.
     */
    protected long whenLaunchApp;
    /**
     * When true, the doNoUiPay callbacks stay silent and the result is reported by the inquiry
     * started from onResume; volatile so a write from any thread is seen by those callbacks.
     */
    protected volatile boolean needInquiry;
    /**
     * Dialog shown by doPay and by the String variant of doNoUiPay; null when none has been shown
     * or after dismissProgress closed it.
     */
    private ProgressDialog progress;

    static {
        sImplMaps = new HashMap<>();
        sImplMaps.put(PayChannelId.AliPay, AliPayImpl.class);
        sImplMaps.put(PayChannelId.WechatH5, WechatH5Impl.class);
        sImplMaps.put(PayChannelId.WechatMp, WechatMpImpl.class);
        sImplMaps.put(PayChannelId.QQWallet, QQWalletImpl.class);
        sImplMaps.put(PayChannelId.YiKaTong, YiKaTongImpl.class);
        sImplMaps.put(PayChannelId.YouBi, YoubiImpl.class);
    }

    /**
     * Polls the pay result for the current order, using the inquiry duration configured for its
     * channel and the rule supplied by the subclass; the listener gets the final result from
     * Inquiry.
     */
    private void inquiryOrder(final AlListener<Void> listener) {
        String url = buildInquiryUrl();
        int duration = payConfig().channel(orderModel().channelId).inquiryDuration;

        new Inquiry(duration, url, newInquiryRule(), listener).inquiry();
    }

    /**
     * An id missing from sImplMaps looks up null, which is passed to AlCreator as is.
     */
    public static AbsPayImpl newPayImpl(String payId) {
        return AlCreator.newInstance(sImplMaps.get(payId));
    }

    /**
     * Ends the flow with a failure: closes the dialog, marks the shared order status FAILED with
     * the message, and reports a BAD result carrying that status.
     */
    private void onPostFailed(String message, AlListener<OrderStatus> listener) {
        dismissProgress();

        OrderStatus status = orderStatus();
        status.code(GiabResult.FAILED).details(message);
        listener.onFinished(new AlResult<>(AlResult.BAD, status));
    }

    /**
     * Runs the pre-checks and handles a failure for the user by showing its message as a toast
     * and, when the user info is missing, notifying ApiRecharge; the result is returned unchanged
     * either way.
     */
    private AlResult<Void> prePay() {
        AlResult<Void> result = prePayImpl(orderModel());

        if (!result.success()) {
            ActivityExt.showToast(result.message());
            if (result.code() == GiabResult.USER_INFO_MISS) {
                ApiRecharge.singleton().onUserError();
            }
        }

        return result;
    }

    /**
     * Checks in a fixed order (user first, then checkOrder, then checkDepends) and returns the
     * first failure; both hooks return OK unless a subclass overrides them.
     */
    private AlResult<Void> prePayImpl(OrderModel order) {
        if (giab().user().isNull()) {
            return new AlResult<>(GiabResult.USER_INFO_MISS, false, R.string.error_user_invalid);
        }

        // check the validity of order params
        AlResult<Void> result = checkOrder(order);
        if (!result.success()) {
            return result;
        }

        // check the depending libs or components
        result = checkDepends();
        if (!result.success()) {
            return result;
        }

        return AlResult.OK;
    }

    /**
     * Calls onResume once the observed activity is resumed after having been paused; a resume
     * without an earlier pause, or a resume of another activity, is ignored.
     */
    private void registerResumeCallback(final Activity observed, final AlListener<Void> listener) {
        ActivityLifecycle lifecycle = new ActivityLifecycle() {

            // Records a pause of the observed activity, so that only a return to it after leaving
            // triggers onResume.
            private boolean hadPaused;

            @Override
            public void onActivityPaused(Activity activity) {
                AlLog.v("------------: %s", activity.getClass().getName());

                if (activity.equals(observed)) {
                    hadPaused = true;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AlLog.v("------------: %s", activity.getClass().getName());

                if (activity.equals(observed) && hadPaused) {
                    AbsPayImpl.this.onResume(listener);

                    // Unregisters right after the first match, so each registration delivers at
                    // most one onResume call.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        observed.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    /**
     * Sends the marker's extra data plus the channel id and amount to the marker. The extra map is
     * copied, so these two keys are not written into the marker's own map. For an assign of 6 the
     * pay_money entry is "6".
     */
    private void requestMark(final OrderModel order, final GiabMarker.OnMarkCreatedListener listener) {
        final Marker marker = ApiRecharge.singleton().marker();
        Map<String, String> extra = marker.getExtraData();
        Map<String, String> data = new HashMap<>(extra);
        data.put("pay_type", order.channelId);
        data.put("pay_money", String.valueOf(order.assign));
        AlLog.v("++++++++++++++++++++: Request mark: " + data);
        marker.asyncCreate(data, listener);
    }

    /**
     * Composite the url for querying pay results of certain third-party channel. All of the specific api implementations of channel
     * can use this method to get the url.
     *
     * @return The complete url after composition
     */
    public final String buildInquiryUrl() {
        // Falls back to the non-pad url when no Giab instance is available.
        boolean isPad = giab() != null && giab().isPad();
        return ApiProvider.buildInquiryUrl(orderModel().payId, isPad);
    }

    /**
     * Hook for a subclass to verify required libraries or components before paying; the base
     * always allows it.
     */
    public AlResult<Void> checkDepends() {
        return AlResult.OK;
    }

    /**
     * Hook for channel-specific order validation run by prePayImpl; the base accepts every order.
     */
    protected AlResult<Void> checkOrder(OrderModel order) {
        return AlResult.OK;
    }

    /**
     * Does nothing when no dialog is showing; after dismissing, the field is cleared, so a second
     * call is a no-op.
     */
    protected final void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Posts the order and starts the third-party payment, then reports the result when the activity resumes.
     */
    public void doNoUiPay(final Activity activity, final AlListener<Void> listener) {
        // The inner listener only forwards when needInquiry is false; otherwise the result arrives
        // later through the resume callback and its inquiry.
        AlResult<Void> result = doPay(activity, new AlListener<OrderStatus>() {
            @Override
            public void onFinished(AlResult<OrderStatus> result) {
                if (!needInquiry) {
                    listener.onFinished(new AlResult<Void>(result));
                    dismissProgress();
                }
            }
        });

        // A synchronous failure here can only come from prePay, since doPay returns OK once the
        // mark request has started; it is reported as PAD_INTERUPTED and no resume callback is
        // registered.
        if (!result.success()) {
            orderStatus().code(GiabResult.PAD_INTERUPTED).details(result.message());
            listener.onFinished(new AlResult<Void>(GiabResult.PAD_INTERUPTED,
                    false, result.message()));
        } else {
            registerResumeCallback(activity, listener);
        }
    }

    /**
     * Returns a failure only when prePay rejects the payment; once the mark is requested it
     * returns OK, and every later outcome reaches the listener asynchronously.
     */
    public AlResult<Void> doPay(final Activity activity, final AlListener<OrderStatus> listener) {
        AlResult<Void> result = prePay();
        if (!result.success()) {
            return result;
        }

        // Shown before the asynchronous mark request; both mark failure paths below go through
        // onPostFailed, which dismisses it.
        progress = ProgressDialog.show(activity);
        final OrderModel order = orderModel();
        requestMark(order, new GiabMarker.OnMarkCreatedListener() {
            @Override
            public void onCreated(GiabResult result, String mark, String extra) {
                if (!result.isSuccess()) {
                    onPostFailed(result.getMessage(), listener);
                    return;
                }
                // Even after a successful mark request, the flow stops when Marker.checkValue
                // rejects the mark value itself.
                GiabResult markError = Marker.checkValue(mark);
                if (!markError.isSuccess()) {
                    onPostFailed(markError.getMessage(), listener);
                    return;
                }

                // A non-empty extra value from the marker replaces the app's bizId before the
                // order is posted.
                if (!TextUtils.isEmpty(extra)) {
                    giab().app().bizId(extra);
                }

                // The mark must be attached before postOrder, which sends this same order object.
                order.withMark(mark);
                postOrder(activity, order, listener);
            }
        });

        return AlResult.OK;
    }

    /**
     * Returns false when the response lacks a non-empty order or url; subclasses override it to
     * require their own fields.
     */
    protected boolean doResponseLint(JSONObject resp) {
        return new JSONLint().notEmpty("order").notEmpty("url").on(resp);
    }

    /**
     * Giab, the order model and the order status all come from the ApiRecharge singleton, so every
     * instance reads and writes the same shared state.
     */
    protected Giab giab() {
        return ApiRecharge.singleton().giab();
    }

    /**
     * Callback after recovery of pay application.
     *
     * @param listener Receives the inquiry result.
     */
    public void onResume(final AlListener<Void> listener) {
        // interval is the time between whenLaunchApp and this resume; for example, a launch at
        // 10000 ms and a resume at 10600 ms gives 600.
        final long start = System.currentTimeMillis();

        long interval = start - whenLaunchApp;
        AlLog.v("======> Resume fragment after 3rd app start: %s", interval);

        // Returns without calling the listener when no inquiry is needed, because the doNoUiPay
        // callbacks report the result in that case.
        if (!needInquiry) {
            return;
        }

        if (hadStartInquiry) {
            return;
        }
        hadStartInquiry = true;
        inquiryOrder(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // With an interval under 1000 ms the inquiry result is discarded: the status
                // becomes PROCESSING, the channel is still saved, and a PROCESSING result marked
                // successful is reported instead.
                if (interval < 1000) {
                    // Resumed within a second of launching the 3rd app: report as still processing.
                    orderStatus().code(GiabResult.PROCESSING).details(R.string.status_processing_details);

                    GiabPref.saveChannelId(orderModel().channelId);

                    result = new AlResult<Void>(AlResult.PROCESSING, true,
                            R.string.status_processing_details);
                } else {
                    // Otherwise the inquiry result is copied into the shared status, and the
                    // channel is remembered only on success.
                    orderStatus().code(result.code()).details(result.message());

                    if (result.success()) {
                        GiabPref.saveChannelId(orderModel().channelId);
                    }
                }

                listener.onFinished(result);
                dismissProgress();
            }
        });
    }

    protected OrderModel orderModel() {
        return ApiRecharge.singleton().orderModel();
    }

    protected OrderStatus orderStatus() {
        return ApiRecharge.singleton().orderStatus();
    }

    /**
     * Channel settings such as the inquiry duration come from GiabProvider rather than from
     * ApiRecharge.
     */
    protected PayConfig payConfig() {
        return GiabProvider.get().payConfig();
    }

    protected void postOrder(final Activity activity, final OrderModel order,
                             final AlListener<OrderStatus> giabListener) {
        new OrderPoster().doPost(activity, order, new AlListener<JsonModel>() {
            @Override
            public void onFinished(AlResult<JsonModel> result) {
                if (!result.success()) {
                    int code = result.code();
                    OrderStatus status;
                    // AGA_START only closes the dialog and does not call giabListener.
                    if (code == OrderPoster.AGA_START) {
                        dismissProgress();
                    } else if (code == GiabResult.PAD_INTERUPTED) {
                        status = orderStatus();
                        status.code(GiabResult.FAILED).details(result.message());
                        giabListener.onFinished(new AlResult<OrderStatus>(result, status));
                    } else {
                        onPostFailed(result.message(), giabListener);
                    }
                    return;
                }

                JSONObject resp = result.data().json();

                // A response that fails doResponseLint is reported as a parse failure, and
                // do3rdPay is not called.
                if (!doResponseLint(resp)) {
                    onPostFailed(Res.getString(R.string.status_failed_details_parse_data), giabListener);
                    return;
                }

                // Attach a pay id actually generated.
                order.withPayId(resp.optString("order"));

                // Start the payment process of third-party platform.
                do3rdPay(activity, resp, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> ignored) {
                        // The subclass's callback result is ignored; the outcome is read from the
                        // shared order status, which do3rdPay implementations update before
                        // calling back.
                        OrderStatus status = orderStatus();
                        // 记录最后一次成功充值的渠道方式
                        if (status.success()) {
                            GiabPref.saveChannelId(orderModel().channelId);
                        }

                        // Code, success flag and subject are all taken from the status, so the
                        // listener sees the same outcome that was recorded.
                        giabListener.onFinished(new AlResult<>(status.code, status.success(), status.subject, status));
                        dismissProgress();
                    }
                });
            }
        });
    }

    /**
     * Start the 3rd payment process without specifying the certain way.
     */
    protected abstract void do3rdPay(Activity activity, JSONObject data, AlListener<Void> listener);

    /**
     * Starts the third-party payment with the given params, then reports the result when the activity resumes.
     */
    public void doNoUiPay(final Activity activity, String payParams, final AlListener<Void> listener) {
        // Unlike the other doNoUiPay, no mark is requested and no order is posted; payParams go
        // straight to do3rdPay.
        final AlResult<Void> result = prePay();
        if (!result.success()) {
            orderStatus()
                    .code(GiabResult.PAD_INTERUPTED)
                    .details(result.message());
            listener.onFinished(new AlResult<Void>(GiabResult.PAD_INTERUPTED, false, result.message()));
            return;
        }

        progress = ProgressDialog.show(activity);
        // Reports the channel outcome from orderStatus, as doPay does.
        do3rdPay(activity, payParams, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> ignored) {
                if (!needInquiry) {
                    OrderStatus status = orderStatus();
                    listener.onFinished(
                            new AlResult<Void>(status.code, status.success(), status.subject));
                    dismissProgress();
                }
            }
        });
        // Registered even if the callback above has already reported, so a later pause and resume
        // still reaches onResume, which returns early unless needInquiry is set.
        registerResumeCallback(activity, listener);
    }

    /**
     * Start the 3rd payment process without specifying the certain way.
     */
    protected abstract void do3rdPay(Activity activity, String payParams, AlListener<Void> listener);

    /**
     * Create the processor to inquiry the certain order.
     *
     * @return processor instance of inquiry
     */
    protected abstract InquiryRule newInquiryRule();
}
