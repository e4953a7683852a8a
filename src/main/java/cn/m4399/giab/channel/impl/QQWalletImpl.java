/*
 * Bridges the payment flow to the QQ wallet in two ways, picked once per instance by whether
 * giab() reports a pad build. The standard variant opens the server's payment URL in the mobile QQ
 * app and marks the order for later inquiry. The pad variant builds a PayReq from the server's
 * signed fields and sends it through the QQ open API. The outer overrides only forward to the
 * chosen variant, and both variants report launch failures through the shared onError, which
 * updates the order status and then the callback.
 */
package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.InquiryRule;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.JSONLint;
import cn.m4399.giab.support.Res;

import qqopen.OpenApi;
import qqopen.OpenApiFactory;
import qqpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

class QQWalletImpl extends AbsPayImpl {
    private SelfImpl impl;

    /**
     * Created on first use and then cached, so the variant stays fixed even if giab() changes
     * later; when giab() is null the standard variant is chosen.
     */
    private SelfImpl impl() {
        if (null == impl) {
            impl = (giab() != null && giab().isPad()) ? new PadImpl() : new StdImpl();
        }
        return impl;
    }

    /**
     * Writes the failure into the shared order status first and then reports the same string id to
     * the callback, so both carry the same details.
     */
    private void onError(int details, AlListener<Void> callback) {
        orderStatus().code(GiabResult.FAILED).details(details);
        callback.onFinished(new AlResult<>(AlResult.FAILED, false, details));
    }

    /**
     * The overrides from here on only forward to impl(), so whichever of them runs first decides
     * the variant.
     */
    @Override
    public AlResult<Void> checkDepends() {
        return impl().checkDepends();
    }

    @Override
    protected boolean doResponseLint(JSONObject json) {
        return impl().doResponseLint(json);
    }

    @Override
    public InquiryRule newInquiryRule() {
        return impl().newInquiryRule();
    }

    @Override
    protected void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> callback) {
        impl().do3rdPay(activity, json, callback);
    }

    @Override
    protected void do3rdPay(Activity activity, final String memo, AlListener<Void> callback) {
        impl().do3rdPay(activity, memo, callback);
    }


    /**
     * Mirrors the overridable steps of the outer class so that each variant can supply its own
     * dependency check, response lint, inquiry rule and launch.
     */
    private interface SelfImpl {
        // Check if QQ is installed.
        AlResult<Void> checkDepends();

        boolean doResponseLint(JSONObject json);

        InquiryRule newInquiryRule();

        void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> callback);

        void do3rdPay(Activity activity, final String memo, AlListener<Void> callback);
    }

    private class StdImpl implements SelfImpl {
        /**
         * Used only as a probe URI, to ask whether the QQ package can handle this scheme.
         */
        private static final String MQQAPI = "mqqapi://";

        @Override
        public AlResult<Void> checkDepends() {
            // Builds a probe intent bound to the QQ package; if nothing resolves it, the app is
            // reported as not installed.
            Intent intent = new Intent();

            intent.setData(Uri.parse(MQQAPI));
            intent.setPackage(AlChecker.PKG_MOBILE_QQ);

            return AlChecker.isIntentSupported(intent) ? AlResult.OK
                    : new AlResult<>(AlResult.FAILED, false, R.string.impl_qq_error_app_not_installed);
        }

        @Override
        public boolean doResponseLint(JSONObject json) {
            return QQWalletImpl.super.doResponseLint(json);
        }

        @Override
        public InquiryRule newInquiryRule() {
            return new InquiryRule() {
                @Override
                public AlResult<Void> apply(JSONObject json) {
                    // A result is final only when the stat is the success value and the upstat
                    // equals UPSTAT_UPDATE; a missing upstat reads as 0. The order state then
                    // picks SUCCESS or FAILED, and a FAILED result carries the server's "msg" or a
                    // generic text. Any other reply keeps the order PROCESSING so polling goes on.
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
        public void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> callback) {
            // The server reply carries the payment link under "url"; a missing key yields an empty
            // string, which goes to the launch like any other link.
            do3rdPay(activity, json.optString("url"), callback);
        }

        @Override
        public void do3rdPay(Activity activity, final String memo, AlListener<Void> callback) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(memo));

            intent.setPackage(AlChecker.PKG_MOBILE_QQ);

            // After a successful launch the order is flagged for inquiry, and the launch time is
            // recorded for the inquiry that follows.
            if (GiabTheme.startActivity(activity, intent)) {
                needInquiry = true;
                whenLaunchApp = System.currentTimeMillis();
            } else {
                onError(R.string.impl_qq_error_app_not_launched, callback);
            }
        }
    }

    private class PadImpl implements SelfImpl {
        // Pay serial for QQ requests.
        private long mPaySerial = 1;
        /**
         * Created once per PadImpl, which is itself cached, so every pad request goes through the
         * same API object.
         */
        private final OpenApi mOpenApi;

        public PadImpl() {
            // payConfig() must already hold padMqAppId when impl() first runs, since the API
            // object is bound to it here.
            mOpenApi = OpenApiFactory.create(AlContext.appContext(), payConfig().padMqAppId);
        }

        @Override
        public AlResult<Void> checkDepends() {
            // The install check comes first, so a missing app is never reported as an unsupported
            // pay API.
            if (!mOpenApi.isAppInstalled()) {
                return new AlResult<>(AlResult.FAILED, false,
                        R.string.impl_qq_error_app_not_installed);
            } else if (!mOpenApi.isApiSupported("pay")) {
                return new AlResult<>(AlResult.FAILED, false,
                        R.string.impl_qq_error_api_not_supported);
            }

            return AlResult.OK;
        }

        @Override
        public boolean doResponseLint(JSONObject json) {
            // Requires the three fields without which PayReq cannot be signed or matched: tokenId,
            // nonce and sig.
            return new JSONLint()
                    .notEmpty("tokenId")
                    .notEmpty("nonce")
                    .notEmpty("sig")
                    .on(json);
        }

        @Override
        public InquiryRule newInquiryRule() {
            return new InquiryRule() {
                @Override
                public AlResult<Void> apply(JSONObject json) {
                    if (VALUE_SUCCESS.equals(json.optString(KEY_STAT, "error"))
                            && STATUS_SUCCESS == json.optInt(KEY_STATUS, 0)) {
                        return new AlResult<Void>(AlResult.SUCCESS, true,
                                R.string.status_success_details);
                    } else {
                        return new AlResult<Void>(AlResult.PROCESSING, true,
                                R.string.status_processing_details_need_inquiry);
                    }
                }
            };
        }

        @Override
        public void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> callback) {
            // The progress is dismissed before anything else, so it is gone on both the send path
            // and the error path.
            dismissProgress();

            PayReq request = new PayReq();

            request.appId = json.optString("appId");
            // Post-increment, so the first request sends "1" and the next "2". The counter also
            // advances when validation fails below.
            request.serial = String.valueOf(mPaySerial++);
            request.pkgName = "qwalletYOUR_QQ_APP_ID";

            request.tokenId = json.optString("tokenId");
            request.pubAcc = json.optString("pubAcc");
            request.pubAccHint = json.optString("pubAccHint");
            request.nonce = json.optString("nonce");
            request.timeStamp = json.optLong("timeStamp");
            request.bargainorId = json.optString("bargainorId");
            request.sig = json.optString("sig");
            request.sigType = json.optString("sigType");

            // The raw reply is recorded as this channel's data only when the request passes
            // isValid, just before it is sent.
            if (request.isValid()) {
                giab().channel(PayChannelId.QQWallet, json.toString());
                mOpenApi.sendPayReq(request);
            } else {
                onError(R.string.impl_qq_error_invalid_params, callback);
            }
        }

        @Override
        public void do3rdPay(Activity activity, final String memo, AlListener<Void> callback) {
            try {
                // In pad mode the memo holds the whole server JSON, not a URL; text that does not
                // parse is reported as an invalid memo.
                do3rdPay(activity, new JSONObject(memo), callback);
            } catch (JSONException e) {
                e.printStackTrace();
                onError(R.string.impl_qq_error_invalid_memo, callback);
            }
        }
    }
}
