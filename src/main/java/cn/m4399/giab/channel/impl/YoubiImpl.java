/*
 * Pays from the value returned by GiabProvider.get().youbi() by posting an exchange request as the
 * order itself, so do3rdPay(JSONObject) only logs. checkDepends first rejects orders whose assign
 * exceeds that value. postOrder runs OrderPostTask on the thread pool and sorts its result into
 * four cases. A response with an order number is judged by newInquiryRule, a response without one
 * fails, a captcha demand (CODE_CAPTCHA) reposts after validation, and any other failure is passed
 * through. orderStatus() is updated before the listener is called, and every successful post
 * refreshes the balance.
 */
package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.os.AsyncTask;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.main.GiabPref;
import cn.m4399.giab.order.InquiryRule;
import cn.m4399.giab.order.OrderCaptcha;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.order.OrderPoster;
import cn.m4399.giab.order.status.OrderStatus;
import cn.m4399.giab.provider.ApiProvider;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.JSONLint;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.network.Request;

import java.util.Map;

import org.json.JSONObject;

class YoubiImpl extends AbsPayImpl {
    /**
     * When a post response has this key it is treated as a finished exchange, and on success its
     * value is stored as the pay id.
     */
    private static final String KEY_ORDER_NUM = "ordernum";

    /**
     * A local result code, separate from the AlResult codes, that tells postOrder the server asked
     * for a captcha.
     */
    private static final int CODE_CAPTCHA = 400;

    /**
     * Runs the blocking POST off the main thread; AsyncTask delivers the result to the listener on
     * the main thread through onPostExecute.
     */
    private static class OrderPostTask extends AsyncTask<Void, Void, AlResult<JSONObject>> {
        private final OrderModel order;
        private final AlListener<JSONObject> listener;

        public OrderPostTask(OrderModel order, AlListener<JSONObject> listener) {
            this.order = order;
            this.listener = listener;
        }

        @Override
        protected AlResult<JSONObject> doInBackground(Void... params) {
            Map<String, String> body = OrderPoster.buildBody(order);
            // Reuses the normal order body and adds ac=exchange, so the exchange happens within
            // this same request.
            body.put("ac", "exchange");
            final JSONObject json = Request.post().api(ApiProvider.GIAB_BASE).body(body)
                    .execute().json();
            // A null json means no parseable response and maps to a parse-data failure below.
            if (json != null) {
                // Youbi post valid error process.
                if (OrderPoster.UNUSUAL.equals(json.optString("stat"))) {
                    return new AlResult<>(CODE_CAPTCHA, false, "UNUSUAL");
                }
                return new AlResult<>(AlResult.OK, json);
            }

            return new AlResult<>(AlResult.FAILED, false,
                    R.string.status_failed_details_parse_data);
        }

        @Override
        protected void onPostExecute(AlResult<JSONObject> result) {
            listener.onFinished(result);
        }
    }

    @Override
    public AlResult<Void> checkDepends() {
        // The balance is compared with the order amount, e.g. balance 50 with assign 60 fails,
        // while balance 60 passes on to the parent checks.
        if (GiabProvider.get().youbi() < orderModel().assign) {
            return new AlResult<>(AlResult.FAILED, false, R.string.impl_youbi_not_affordable);
        }
        return super.checkDepends();
    }

    @Override
    protected void do3rdPay(Activity activity, String orderItem, final AlListener<Void> listener) {
        listener.onFinished(new AlResult<Void>(AlResult.FAILED, false,
                R.string.error_channel_not_memorable));
    }

    @Override
    protected void do3rdPay(Activity activity, JSONObject data, final AlListener<Void> listener) {
        AlLog.v("Youbi transaction integrated in Post Order Transaction...");
    }

    @Override
    protected boolean doResponseLint(JSONObject json) {
        // A post response counts as valid only when its "order" field is not empty.
        return new JSONLint().notEmpty("order").on(json);
    }

    @Override
    public InquiryRule newInquiryRule() {
        return new InquiryRule() {
            @Override
            public AlResult<Void> apply(JSONObject json) {
                // Every outcome other than success, including a bad stat or an unrecognised order
                // state, returns PROCESSING rather than FAILED, leaving the order for a later
                // inquiry.
                if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, "error"))) {
                    final String orderStat = json.optString(KEY_ORDER_STATE, VALUE_STATE_UNKNOWN);
                    if (VALUE_STATE_SUCCESS.equals(orderStat)) {
                        // The server order number is stored on the shared order model before
                        // success is reported.
                        orderModel().withPayId(json.optString(KEY_ORDER_NUM));
                        return new AlResult<Void>(AlResult.SUCCESS, true,
                                R.string.status_success_details);
                    } else if (VALUE_STATE_UNKNOWN.equals(orderStat)) {
                        return new AlResult<>(AlResult.PROCESSING, true,
                                R.string.status_processing_details_need_inquiry);
                    }
                }
                return new AlResult<>(AlResult.PROCESSING, true,
                        R.string.status_processing_details_need_inquiry);
            }
        };
    }

    @Override
    protected void postOrder(final Activity activity, final OrderModel order,
                             final AlListener<OrderStatus> listener) {
        final AlListener<JSONObject> postListener = new AlListener<JSONObject>() {
            @Override
            public void onFinished(AlResult<JSONObject> result) {
                // Status starts from the raw post result, and the branches below overwrite it
                // where they need to.
                final OrderStatus status = orderStatus()
                        .code(result.code()).details(result.message());
                if (result.success()) {
                    final JSONObject data = result.data();
                    // Without ordernum the response cannot be judged, so it fails with a
                    // data-missing message even though the request itself succeeded.
                    if (data.has(KEY_ORDER_NUM)) {
                        AlResult<Void> ret = newInquiryRule().apply(data);
                        listener.onFinished(new AlResult<>(ret,
                                orderStatus().code(ret.code()).details(ret.message())));
                        // The channel id is saved after any response that carries ordernum, even
                        // when the rule returned PROCESSING.
                        GiabPref.saveChannelId(orderModel().channelId);
                    } else {
                        String desc = Res.getString(R.string.impl_youbi_exchange_error_data_miss);
                        listener.onFinished(new AlResult<>(
                                AlResult.FAILED, false, desc, status.details(desc)));
                    }
                    // Update youbi balance.
                    GiabProvider.get().youbi(new AlListener<Double>() {
                        @Override
                        public void onFinished(AlResult<Double> result) {
                            // The refresh result is only logged and does not affect the order.
                            AlLog.v("Refresh youbi: %s", result);
                        }
                    }, true);
                } else if (result.code() == CODE_CAPTCHA) {
                    // Show captcha, then post the order again unless validation was evaded.
                    new OrderCaptcha(activity) {
                        @Override
                        protected void onValidateFinished(int code) {
                            // A cancelled captcha ends the order with code 1. Any other code
                            // posts again, and the captcha may come back.
                            if (code == AlResult.CANCELLED) {
                                orderStatus().code(GiabResult.CANCELLED).details(R.string.captcha_msg_validate_evaded);
                                listener.onFinished(new AlResult<OrderStatus>(
                                        AlResult.CANCELLED, false,
                                        R.string.captcha_msg_validate_evaded));
                                return;
                            }

                            // Reposts with the same order and listener, so the whole
                            // post-and-classify flow, including a new captcha, can repeat.
                            postOrder(activity, order, listener);
                        }
                    }.show();
                } else {
                    listener.onFinished(new AlResult<>(result, status));
                }
                // This runs after every branch, so in the captcha branch progress is dismissed
                // while the captcha is still open.
                dismissProgress();
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them serially.
        new OrderPostTask(order, postListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
