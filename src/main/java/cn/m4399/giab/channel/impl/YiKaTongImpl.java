/*
 * Checks that an order carries a card serial and a card cipher of the right lengths, then pays
 * through a WebView that loads a server-supplied url and reacts to the pages it reaches.
 * checkOrder runs first, and do3rdPay(JSONObject) then registers a load-error handler and three
 * url interceptors. The "error" and "pay_info_display" handlers end the order as failed. The
 * "ac=display" handler instead runs a server inquiry whose JSON is judged by newInquiryRule. Each
 * path records its outcome in orderStatus(), either through onResult or directly, then destroys
 * the WebView, so onResume has no work left.
 */
package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.order.InquiryRule;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.component.webview.AlWebView;
import cn.m4399.giab.support.component.webview.UrlErrorHandler;
import cn.m4399.giab.support.component.webview.UrlInterceptor;
import cn.m4399.giab.support.network.JsonModel;
import cn.m4399.giab.support.network.Request;

import org.json.JSONObject;

class YiKaTongImpl extends AbsPayImpl {

    /**
     * Both card fields must be exactly this many characters; checkOrder passes the value twice to
     * each error formatter.
     */
    private static final int LEN_CARD_CIPHER = 16;
    private static final int LEN_CARD_SERIAL = 16;

    @Override
    public AlResult<Void> checkOrder(OrderModel order) {
        // A key missing from order.extra yields null here, and the null check below runs before
        // any length() call.
        String serial = order.extra.get(OrderModel.KEY_CARD_SERIAL);
        String cipher = order.extra.get(OrderModel.KEY_CARD_CIPHER);
        if (serial == null || cipher == null) {
            return new AlResult<>(AlResult.FAILED, false,
                    R.string.impl_card_empty_serial_or_cipher);
        }
        // The channel is only used to put its shortName into the error text.
        PayChannel channel = payConfig().channel(order.channelId);
        // The serial is checked before the cipher, so when both lengths are wrong only the serial
        // error is returned, e.g. serial length 12 and cipher length 10 report the serial.
        if (LEN_CARD_SERIAL != serial.length()) {
            String text = Res.getString(R.string.impl_card_error_serial, channel.shortName,
                    LEN_CARD_SERIAL, LEN_CARD_SERIAL);
            return new AlResult<>(AlResult.FAILED, false, text);
        }
        if (LEN_CARD_CIPHER != cipher.length()) {
            String text = Res.getString(R.string.impl_card_error_cipher, channel.shortName,
                    LEN_CARD_CIPHER, LEN_CARD_CIPHER);
            return new AlResult<>(AlResult.FAILED, false, text);
        }
        return AlResult.OK;
    }

    @Override
    protected void do3rdPay(Activity activity, String orderItem, final AlListener<Void> listener) {
        // This form fails at once with a FAILED result and leaves orderStatus() untouched.
        listener.onFinished(new AlResult<Void>(AlResult.FAILED, false,
                R.string.error_channel_not_memorable));
    }

    @Override
    protected void do3rdPay(Activity activity, JSONObject data, final AlListener<Void> listener) {
        // Every callback below captures this WebView so that each ending path can call destruct()
        // after it reports.
        final AlWebView webView = new AlWebView(activity);
        webView.loadUrl(data.optString("url"), new UrlErrorHandler() {
                    @Override
                    public void onUrlError(String url, String desc) {
                        // A page that fails to load leaves the payment outcome unknown, so the
                        // order is marked PROCESSING rather than FAILED, and the result's success
                        // flag is true.
                        orderStatus().code(GiabResult.PROCESSING)
                                .details(R.string.status_processing_details);
                        listener.onFinished(new AlResult<Void>(AlResult.PROCESSING, true,
                                R.string.status_processing_details));
                        webView.destruct();
                    }
                }, new UrlInterceptor() {
                    @Override
                    public String key() {
                        return "error";
                    }

                    @Override
                    public void intercept(WebView view, String url) {
                        // The failure text comes from the msg query parameter, e.g.
                        // ".../error?msg=Expired" reports "Expired"; an absent or empty msg falls
                        // back to a generic card-failure text.
                        String error = Uri.parse(url).getQueryParameter("msg");
                        if (TextUtils.isEmpty(error)) {
                            error = Res.getString(R.string.impl_card_failed_details_card);
                        }
                        onResult(new AlResult<Void>(AlResult.FAILED, false, error), listener);
                        webView.destruct();
                    }
                }, new UrlInterceptor() {
                    @Override
                    public String key() {
                        return "pay_info_display";
                    }

                    @Override
                    public void intercept(WebView view, String url) {
                        // This page always ends the order as failed with a fixed message, and
                        // nothing is read from the url.
                        onResult(new AlResult<Void>(AlResult.FAILED, false,
                                R.string.impl_card_failed_details_card), listener);
                        webView.destruct();
                    }
                }, new UrlInterceptor() {
                    @Override
                    public String key() {
                        return "ac=display";
                    }

                    @Override
                    public void intercept(WebView view, String url) {
                        // The display page is not relied on; the order is inquired through
                        // buildInquiryUrl() instead, and the WebView is destroyed only after that
                        // inquiry answers.
                        final String inquiry = buildInquiryUrl();
                        AlLog.v("To be intercepted: %s, but actually use: %s", url, inquiry);
                        callbackWebPay(inquiry, new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                onResult(result, listener);
                                webView.destruct();
                            }
                        });
                    }
                });
    }

    private void callbackWebPay(final String inquiry, final AlListener<Void> listener) {
        // This is an asynchronous GET; on success, newInquiryRule turns the JSON into the result
        // handed to the caller, which passes it through onResult.
        Request.get().api(inquiry).execute(JsonModel.class, new AlListener<JsonModel>() {
            @Override
            public void onFinished(AlResult<JsonModel> response) {
                if (response.success()) {
                    listener.onFinished(newInquiryRule().apply(response.data().json()));
                } else {
                    // A failed request leaves the payment unresolved, so status becomes
                    // PROCESSING; the caller's onResult then sets status again from the result
                    // built from this response.
                    orderStatus().code(GiabResult.PROCESSING)
                            .details(R.string.status_processing_details);
                    listener.onFinished(new AlResult<Void>(response));
                }
            }
        });
    }

    private void onResult(AlResult<Void> result, AlListener<Void> listener) {
        // Status is written before the listener runs, so the listener sees the recorded code and
        // message.
        orderStatus().code(result.code()).details(result.message());
        listener.onFinished(result);
    }

    @Override
    protected InquiryRule newInquiryRule() {
        return new InquiryRule() {
            @Override
            public AlResult<Void> apply(JSONObject json) {
                // Success needs both stat and order state to match; a matching stat alone means
                // the order is not settled and asks for another inquiry; a missing stat defaults
                // to "error" and falls to failure.
                if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, "error")) &&
                        VALUE_STATE_SUCCESS.equals(json.optString(KEY_ORDER_STATE, VALUE_STATE_UNKNOWN))) {
                    // Success
                    return new AlResult<>(AlResult.SUCCESS, true,
                            R.string.status_success_details);
                } else if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, "error"))) {
                    // Processing, need inquiry order again.
                    return new AlResult<>(AlResult.PROCESSING,
                            true, R.string.status_processing_details_need_inquiry);
                } else {
                    // Failed
                    String remoteError = json.optString("msg", "") +
                            json.optString("error_msg", "");
                    // msg and error_msg are concatenated; when both are missing the text is empty,
                    // and the exact string "null" is treated the same way, both falling back to a
                    // generic unknown-failure text.
                    if (TextUtils.isEmpty(remoteError) || remoteError.equals("null")) {
                        remoteError = Res.getString(R.string.status_failed_details_unknown);
                    }
                    return new AlResult<>(AlResult.FAILED, false, remoteError);
                }
            }
        };
    }

    @Override
    public void onResume(AlListener<Void> listener) {
        // Already inquired in WebView event listener. Just do nothing.
        AlLog.v("YiKaTong already inquiry order...");
    }
}
