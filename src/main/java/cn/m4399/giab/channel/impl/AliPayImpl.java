/*
 * Pays through the AliPay SDK. The posted order response is turned into an argument string,
 * PayTask.pay runs it on a background thread, and the returned status code is mapped to a result
 * on the main thread. Two strategies, StdImpl and PadImpl, are chosen once per instance; they
 * differ in how they build the argument and in the inquiry rule they supply for polling the
 * server. Each outcome is written into the shared order status before the listener is called,
 * which AbsPayImpl.postOrder relies on.
 */
package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.order.InquiryRule;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.JSONLint;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.security.Encode;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;

class AliPayImpl extends AbsPayImpl {
    /**
     * Message code carrying the AliPay result
     */
    private static final int RQF_PAY = 1;
    /**
     * Strategy picked on first use by impl() and kept for the lifetime of this instance.
     */
    private SelfImpl impl;

    /**
     * Uses PadImpl only when a Giab instance exists and reports isPad; otherwise, including when
     * giab() is null, it uses StdImpl.
     */
    private SelfImpl impl() {
        if (impl == null) {
            impl = giab() != null && giab().isPad() ? new PadImpl() : new StdImpl();
        }
        return impl;
    }

    /**
     * Takes the value between the first "{" and the last "}" of the segment that starts with
     * resultStatus; for "resultStatus={6001};memo={}" that is 6001, which gives CANCELLED. Without
     * such a segment the code stays 0 and falls to the default branch.
     */
    private AlResult<Void> parseResult(String result) {
        // 当前状态码： [resultStatus | ...]
        final String[] resultParams = result.split(";");
        int resultStat = 0;
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                // 取花括号内的状态码 [resultStatus={...} | ...]
                resultStat = Integer.parseInt(resultParam.substring(resultParam.indexOf("{") + 1, resultParam.lastIndexOf("}")));
            }
        }

        switch (resultStat) {
            case 9000: {
                // 9000 —— 订单支付成功
                return new AlResult<Void>(AlResult.SUCCESS, true, R.string.status_success_details);
            }
            case 4000: {
                // 4000 —— 系统异常
                return new AlResult<Void>(AlResult.FAILED, false, R.string.impl_alipay_system_abnormal);
            }
            case 4001: {
                // 4001 —— 数据格式不正确
                return new AlResult<Void>(AlResult.FAILED, false, R.string.status_failed_details_parse_data);
            }
            case 6001: {
                // 6001 —— 用户中途取消
                return new AlResult<Void>(AlResult.CANCELLED, false, R.string.status_cancelled_details);
            }
            case 6002: {
                // 6002 —— 网络连接出错
                return new AlResult<Void>(AlResult.FAILED, false, R.string.impl_alipay_network_error);
            }
            // Any other code, including 0, is treated as not yet settled: a PROCESSING result
            // marked successful that asks for a server inquiry.
            default: {
                return new AlResult<Void>(AlResult.PROCESSING, true, R.string.status_processing_details_need_inquiry);
            }
        }
    }

    @Override
    protected void do3rdPay(Activity activity, JSONObject data, AlListener<Void> listener) {
        // The progress dialog is closed before the payment is handed to the strategy and the SDK.
        dismissProgress();
        impl().do3rdPay(activity, data, listener);
    }

    @Override
    protected boolean doResponseLint(JSONObject resp) {
        // Unlike the base lint, this requires params rather than url, since the pay argument is
        // built from params.
        return new JSONLint()
                .notEmpty("params")
                .notEmpty("order")
                .on(resp);
    }

    @Override
    public InquiryRule newInquiryRule() {
        return impl().newInquiryRule();
    }

    @Override
    protected void do3rdPay(final Activity activity, final String arg3rd,
                            final AlListener<Void> listener) {
        // Bound to the activity's main looper, so the result is parsed and reported on the UI
        // thread even though the payment runs on a worker thread.
        final Handler handler = new Handler(activity.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == RQF_PAY) {
                    // If the activity is no longer valid, the result is only logged and the listener
                    // is never called.
                    if (AlChecker.isActivityValid(activity)) {
                        AlResult<Void> result = parseResult((String) msg.obj);
                        // The status is updated before the listener runs, because postOrder reads
                        // the outcome from it.
                        orderStatus().code(result.code()).details(result.message());
                        listener.onFinished(result);
                    } else {
                        AlLog.e("After AliPay callback, %s is not valid. WHY?",
                                activity.getClass().getName());
                    }
                }
                return false;
            }
        });

        // PayTask.pay returns only when the payment ends, so it runs on a new thread and passes
        // its result string back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PayTask alipay = new PayTask(activity);
                final String result = alipay.pay(arg3rd, true);

                AlLog.v("AliPay result: %s", result);

                handler.obtainMessage(RQF_PAY, result).sendToTarget();
            }
        }).start();
    }

    private interface SelfImpl {
        void do3rdPay(Activity activity, JSONObject data, AlListener<Void> listener);

        InquiryRule newInquiryRule();
    }

    private class StdImpl implements SelfImpl {

        @Override
        public void do3rdPay(Activity activity, JSONObject data, AlListener<Void> listener) {
            // Appends the URL-encoded sign in quotes and a fixed RSA sign_type to params; for
            // params a=1 and sign xy this gives a=1&sign="xy"&sign_type="RSA".
            final String arg3rd = data.optString("params") + "&sign=\""
                    + Encode.urlEncode(data.optString("sign")) + "\"&sign_type=\"RSA\"";
            AliPayImpl.this.do3rdPay(activity, arg3rd, listener);
        }

        @Override
        public InquiryRule newInquiryRule() {
            // Settles only when stat equals VALUE_SUCCESS and upstat equals UPSTAT_UPDATE; missing
            // keys default to "error" and 0, so the order keeps being polled. A settled order is
            // SUCCESS when its order state matches, and FAILED otherwise, with the server msg or
            // an unknown-failure text.
            return new InquiryRule() {
                @Override
                public AlResult<Void> apply(JSONObject resp) {
                    // 请求成功
                    if (VALUE_SUCCESS.equals(resp.optString(KEY_STAT, "error"))
                            && UPSTAT_UPDATE == resp.optInt(KEY_UPSTAT, 0)) {
                        // 订单状态： 1 是已支付成功
                        if (VALUE_STATE_SUCCESS.equals(resp.optString(KEY_ORDER_STATE, VALUE_STATE_UNKNOWN))) {
                            return new AlResult<Void>(AlResult.SUCCESS, true,
                                    R.string.status_success_details);
                        } else {
                            final String msg = resp.optString("msg", AlContext.appContext().getString(R.string.status_failed_details_unknown));
                            return new AlResult<Void>(AlResult.FAILED, false, msg);
                        }
                    } else {
                        // 继续等待
                        return new AlResult<>(AlResult.PROCESSING, true,
                                R.string.status_processing_details_need_inquiry);
                    }
                }
            };
        }

    }

    private class PadImpl implements SelfImpl {
        @Override
        public void do3rdPay(Activity activity, JSONObject data, AlListener<Void> listener) {
            // Passes params unchanged and also hands them to giab().channel before paying.
            String arg = data.optString("params");
            giab().channel(PayChannelId.AliPay, arg);
            AliPayImpl.this.do3rdPay(activity, arg, listener);
        }

        @Override
        public InquiryRule newInquiryRule() {
            // Settles when stat equals VALUE_SUCCESS; then a status equal to STATUS_SUCCESS gives
            // SUCCESS, and anything else, including a missing status read as 0, gives FAILED.
            return new InquiryRule() {
                @Override
                public AlResult<Void> apply(JSONObject resp) {
                    if (VALUE_SUCCESS.equals(resp.optString(KEY_STAT, "error"))) {
                        // 订单状态： 1 表示已成功
                        if (STATUS_SUCCESS == resp.optInt(KEY_STATUS, 0)) {
                            return new AlResult<Void>(AlResult.SUCCESS, true,
                                    R.string.status_success_details);
                        } else {
                            return new AlResult<Void>(AlResult.FAILED, false,
                                    resp.optString("msg",
                                            Res.getString(R.string.status_failed_details_unknown)));
                        }
                    } else {
                        // 继续等待
                        return new AlResult<>(AlResult.PROCESSING, true,
                                R.string.status_processing_details_need_inquiry);
                    }
                }
            };
        }
    }
}
