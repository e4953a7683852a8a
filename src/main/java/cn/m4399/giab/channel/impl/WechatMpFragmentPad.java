/*
 * Runs the mini-program payment in pad mode inside its own hosted fragment. It reads the
 * serialized WechatMpArgs from its arguments in initModel, then validates them and launches WeChat
 * in initView. Any failure sets a failed order status and finishes the activity. Back presses and
 * mini-program results also finish the activity. When the activity finishes, the recharge flow's
 * onFinished is called.
 */
package cn.m4399.giab.channel.impl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.order.status.WechatMpFragment;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlLog;

public class WechatMpFragmentPad extends WechatMpFragment {
    public static final String KEY_MP_ARGS = "WechatMpFragment.KEY_MP_ARGS";
    private WechatMpArgs args;

    /**
     * Records the failure on the shared recharge order status and then closes the screen through
     * onMpResult.
     */
    private void onLaunchError(int details) {
        ApiRecharge.singleton().orderStatus().code(GiabResult.FAILED).details(details);

        onMpResult();
    }

    @Override
    protected boolean initModel() {
        if (getArguments() != null) {
            // Arguments may be missing, for example when the fragment is restored without them;
            // args then stays null and initView reports a restore error.
            args = (WechatMpArgs) getArguments().getSerializable(KEY_MP_ARGS);
            AlLog.v("//////////////: %s", args);
        }

        return super.initModel();
    }

    @Override
    protected void initView() {
        FragmentActivity activity = getActivity();

        // Both the args and a usable host activity are needed before any launch. Otherwise no
        // launch is tried and the fragment closes with a restore error.
        if (null != args && AlChecker.isActivityValid(activity)) {
            if (args.useOpenSDK) {
                if (args.validSDKArg()) {
                    args.launchUseOpenSDK(activity, args);
                } else {
                    onLaunchError(R.string.status_failed_details_parse_data);
                }
            } else {
                if (args.validSchemeArg()) {
                    if (!args.launchUseScheme(activity, args.scheme)) {
                        onLaunchError(R.string.impl_wechat_error_launch_wechat);
                    }
                } else {
                    onLaunchError(R.string.status_failed_details_parse_data);
                }
            }

            super.initView();
        } else {
            onLaunchError(R.string.giab_msg_restore_error);
        }
    }

    @Override
    public void onActivityFinish() {
        ApiRecharge.singleton().onFinished();
    }

    @Override
    public boolean onBackPressed() {
        finishActivity();
        return true;
    }

    @Override
    protected void onMpResult() {
        finishActivity();
    }
}
