package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.InquiryRule;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.component.webview.AlWebView;
import cn.m4399.giab.support.component.webview.UrlErrorHandler;
import cn.m4399.giab.support.component.webview.UrlInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class WechatH5Impl extends WechatBase {
    // The self implementation.
    private SelfImpl impl;

    /**
     * Chosen lazily and cached, as in the other channels; a null giab() gives the standard
     * variant.
     */
    private SelfImpl impl() {
        if (null == impl) {
            impl = giab() != null && giab().isPad() ? new PadImpl() : new StdImpl();
        }
        return impl;
    }

    /**
     * Builds a new web view for each request and destroys it on either outcome: a load error or
     * the first URL matching the interceptor key.
     */
    private void requestSchema(final Activity activity,
                               final String location,
                               final String referer,
                               final AlListener<Void> callback) {
        AlWebView webView = new AlWebView(activity);
        Map<String, String> headers = new HashMap<>();

        headers.put("Referer", referer);

        webView.loadUrl(location, headers, new UrlErrorHandler() {
            @Override
            public void onUrlError(String url, String description) {
                orderStatus().code(GiabResult.FAILED).details(R.string.impl_wechat_error_miss_protocol);

                callback.onFinished(new AlResult<>(AlResult.FAILED, false,
                        R.string.impl_wechat_error_miss_protocol));

                // Prevent leak
                webView.destruct();
            }
        }, new UrlInterceptor() {
            @Override
            public String key() {
                // Navigations whose URL matches this key are caught by the interceptor rather than
                // loaded in the page.
                return SCHEMA_WECHAT;
            }

            @Override
            public void intercept(WebView view, String url) {
                impl().do3rdPay(activity, url, callback);

                // Prevent leak
                webView.destruct();
            }
        });
    }

    @Override
    protected void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener) {
        impl().do3rdPay(activity, json, listener);
    }

    @Override
    protected void do3rdPay(Activity activity, final String payUrl, AlListener<Void> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setPackage(AlChecker.PKG_WECHAT);
        intent.setData(Uri.parse(payUrl));

        // On success the order is flagged for inquiry and the launch time stored. On failure the
        // order status and the callback both get the same launch-error id.
        if (GiabTheme.startActivity(activity, intent)) {
            needInquiry = true;
            whenLaunchApp = System.currentTimeMillis();
        } else {
            orderStatus()
                    .code(GiabResult.FAILED)
                    .details(R.string.impl_wechat_error_launch_wechat);

            callback.onFinished(new AlResult<>(AlResult.FAILED, false,
                    R.string.impl_wechat_error_launch_wechat));
        }
    }

    @Override
    public InquiryRule newInquiryRule() {
        return impl().newInquiryRule();
    }

    private interface SelfImpl {
        void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener);

        void do3rdPay(Activity activity, final String payUrl, AlListener<Void> listener);

        InquiryRule newInquiryRule();
    }

    private class StdImpl implements SelfImpl {
        /**
         * Shadows the WechatBase constant of the same name, so the standard variant sends a
         * different Referer than the pad variant.
         */
        private static final String WECHAT_REFERER = "https://pay.example";

        @Override
        public InquiryRule newInquiryRule() {
            return new InquiryRule() {
                @Override
                public AlResult<Void> apply(JSONObject json) {
                    // Same decision as the QQ standard rule: success stat plus UPSTAT_UPDATE ends
                    // in SUCCESS or FAILED by order state, and anything else stays PROCESSING.
                    if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, "error"))
                            && UPSTAT_UPDATE == json.optInt(KEY_UPSTAT, 0)) {
                        return VALUE_STATE_SUCCESS.equals(json.optString(KEY_ORDER_STATE, VALUE_STATE_UNKNOWN))
                                ? new AlResult<Void>(AlResult.SUCCESS, true, R.string.status_success_details)
                                : new AlResult<Void>(AlResult.FAILED, false,
                                json.optString("msg",
                                        Res.getString(R.string.status_failed_details_unknown)));
                    } else {
                        return new AlResult<>(AlResult.PROCESSING, false,
                                R.string.status_processing_details_need_inquiry);
                    }
                }
            };
        }

        @Override
        public void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener) {
            String url = json.optString("url");
            // Always goes through the web view; the standard variant never opens the "url" value
            // directly.
            requestSchema(activity, url, WECHAT_REFERER, listener);
        }

        @Override
        public void do3rdPay(Activity activity, final String payUrl, AlListener<Void> callback) {
            WechatH5Impl.this.do3rdPay(activity, payUrl, callback);
        }
    }

    private class PadImpl implements SelfImpl {
        @Override
        public InquiryRule newInquiryRule() {
            return new InquiryRule() {
                @Override
                public AlResult<Void> apply(JSONObject json) {
                    // Success needs the success stat and STATUS_SUCCESS in the status field, with
                    // 0 when that field is missing. This rule never reports FAILED, so every other
                    // reply stays PROCESSING.
                    if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, "error"))
                            && STATUS_SUCCESS == json.optInt(KEY_STATUS, 0)) {
                        return new AlResult<Void>(AlResult.SUCCESS, true, R.string.status_success_details);
                    } else {
                        return new AlResult<>(AlResult.PROCESSING, true,
                                R.string.status_processing_details_need_inquiry);
                    }
                }
            };
        }

        @Override
        public void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener) {
            String url = json.optString("url");

            // A wechat scheme is launched directly, any other url is loaded to obtain the scheme.
            if (url.startsWith(SCHEMA_WECHAT)) {
                do3rdPay(activity, url, listener);
            } else {
                // Here WECHAT_REFERER resolves to the WechatBase constant, because PadImpl
                // declares none of its own.
                requestSchema(activity, url, WECHAT_REFERER, listener);
            }
        }

        @Override
        public void do3rdPay(Activity activity, final String payUrl, AlListener<Void> callback) {
            giab().channel(PayChannelId.WechatH5, payUrl);

            WechatH5Impl.this.do3rdPay(activity, payUrl, callback);
        }
    }
}
