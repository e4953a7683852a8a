/*
 * Pays through a WeChat mini program. The server reply, given as JSON or as JSON text, is parsed
 * into WechatMpArgs. The standard variant validates the reply and launches WeChat itself, then
 * sets the order to processing and adds a WechatMpFragment to the current GiabActivity. The pad
 * variant sets processing at once and starts a new GiabActivity hosting WechatMpFragmentPad, which
 * validates the arguments and launches WeChat. A shared inquiry rule turns the status replies into
 * a result.
 */
package cn.m4399.giab.channel.impl;

import android.app.Activity;
import android.widget.RelativeLayout;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.main.GiabActivity;
import cn.m4399.giab.order.InquiryRule;
import cn.m4399.giab.order.status.WechatMpFragment;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

class WechatMpImpl extends WechatBase {
    // The self implementation.
    private SelfImpl impl;

    private SelfImpl impl() {
        if (null == impl) {
            impl = (giab() != null && giab().isPad()) ? new PadImpl() : new StdImpl();
        }
        return impl;
    }

    /**
     * Sets the failure on the order status first, then reports the same details id to the
     * callback.
     */
    private void onLaunchError(int details, AlListener<Void> callback) {
        orderStatus().code(GiabResult.FAILED).details(details);
        callback.onFinished(new AlResult<>(AlResult.FAILED, false, details));
    }

    @Override
    protected void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener) {
        impl().do3rdPay(activity, json, listener);
    }

    @Override
    protected void do3rdPay(Activity activity, final String payUrl, AlListener<Void> callback) {
        // The payment data arrives as JSON text; it is parsed here and handed to the JSON
        // overload. A parse failure is reported only through the callback.
        try {
            do3rdPay(activity, new JSONObject(payUrl), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFinished(new AlResult<>(AlResult.FAILED, false,
                    R.string.status_failed_details_parse_data));
        }
    }

    @Override
    public InquiryRule newInquiryRule() {
        return new InquiryRule() {
            @Override
            public AlResult<Void> apply(JSONObject json) {
                // The final verdict needs the success stat and UPSTAT_UPDATE. The order state then
                // selects SUCCESS, or FAILED with the server "msg" or a generic text. Every other
                // reply stays PROCESSING.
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

    private interface SelfImpl {
        void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener);
    }

    private class StdImpl implements SelfImpl {
        /**
         * Runs only after a launch call has been made. The order moves to processing, and the
         * status fragment is added to the host.
         */
        private void onWechatLaunched(Activity activity) {
            dismissProgress();

            // Launch Wechat successfully.
            orderStatus().code(GiabResult.PROCESSING)
                    .details(R.string.status_processing_details);

            redirectFocus(activity);

            ((GiabActivity) activity).addFragment(new WechatMpFragment(), false);
        }

        /**
         * Moves the focus to the editable money box of the host activity and unselects it.
         *
         * @param activity Host activity
         */
        private void redirectFocus(Activity activity) {
            final RelativeLayout clickItemKeybordBox
                    = (RelativeLayout) activity.findViewById(R.id.container_editable_money_box);

            if (clickItemKeybordBox != null) {
                clickItemKeybordBox.requestFocus();
                clickItemKeybordBox.setSelected(false);
            }
        }

        @Override
        public void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener) {
            WechatMpArgs payArgs = new WechatMpArgs(json);

            // Each path validates before launching, and each failure goes to onLaunchError with a
            // parse or launch message. Only the scheme path records whenLaunchApp, because only it
            // gets a launch result back.
            if (payArgs.useOpenSDK) {
                if (payArgs.validSDKArg()) {
                    payArgs.launchUseOpenSDK(activity, payArgs);
                    onWechatLaunched(activity);
                } else {
                    onLaunchError(R.string.status_failed_details_parse_data, listener);
                }
            } else {
                if (payArgs.validSchemeArg()) {
                    if (payArgs.launchUseScheme(activity, payArgs.scheme)) {
                        whenLaunchApp = System.currentTimeMillis();
                        onWechatLaunched(activity);
                    } else {
                        onLaunchError(R.string.impl_wechat_error_launch_wechat, listener);
                    }
                } else {
                    onLaunchError(R.string.status_failed_details_parse_data, listener);
                }
            }
        }
    }

    private class PadImpl implements SelfImpl {
        @Override
        public void do3rdPay(Activity activity, final JSONObject json, AlListener<Void> listener) {
            // No validation happens here. The reply is packed into WechatMpArgs as it is, and
            // WechatMpFragmentPad checks it and reports any error once its view starts.
            dismissProgress();

            orderStatus().code(GiabResult.PROCESSING)
                    .details(R.string.status_processing_details);

            WechatMpArgs args = new WechatMpArgs(json);

            GiabActivity.Launcher(activity)
                    .fragment(WechatMpFragmentPad.class)
                    .arg(WechatMpFragmentPad.KEY_MP_ARGS, args)
                    .start();
        }
    }
}
