/*
 * Shows the order status screen for a WeChat Mp payment and checks the order's state with an
 * InquiryMp request each time the fragment resumes. initModel builds the UI and a StatusProvider.
 * initView inflates the UI and, if the provider has not synced yet, syncs it and lets the UI
 * react. inquire shows a progress dialog and records each reply's code and message on the shared
 * order status. On a success, cancelled or failed code it adds an OrderStatusFragment. The
 * inquiring flag stops inquiries from overlapping, and inquiryFinished keeps the result screen
 * from being added twice.
 */
package cn.m4399.giab.order.status;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.component.dialog.ProgressDialog;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabPref;
import cn.m4399.giab.order.InquiryMp;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlProgress;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.app.AbsFragment;

public class WechatMpFragment extends AbsFragment {
    private StatusUi ui;
    private StatusProvider provider;
    private ProgressDialog progress;

    /**
     * True from onProgressStart until the inquiry callback calls onProgressFinished; while it is
     * set, inquire starts no new InquiryMp, so a resume during a running inquiry does not send a
     * second one.
     */
    private boolean inquiring;
    /**
     * Set by the first terminal code and never reset here, so OrderStatusFragment is added at most
     * once per fragment instance, even though inquire runs again on later resumes.
     */
    private boolean inquiryFinished;

    @Override
    protected boolean initModel() {
        ui = new UiWechatMp();
        provider = new StatusProvider();
        return true;
    }

    @Override
    protected int getLayoutId() {
        return ui.layoutId();
    }

    @Override
    protected void initView() {
        ui.inflate(getActivity(), mRootView);

        findViewById(R.id.support_smooth_progress_bar).setVisibility(View.INVISIBLE);

        AlLog.v("************** WechatMp State: %s", inquiring);

        // The sync runs only while the provider reports it has not synced.
        if (!provider.hadSynced) {
            provider.providerStatus(new AlProgress<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // When ApiRecharge reports corruption for this activity, afterSynced is
                    // skipped.
                    if (ApiRecharge.singleton().abortIfCorrupted(getActivity())) {
                        return;
                    }

                    ui.afterSynced(getActivity());
                }
            });
        }


        setAction(R.id.iv_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checking on every resume means the order is checked again whenever the user comes back
        // to this screen.
        inquire();
    }

    void inquire() {
        final ApiRecharge recharge = ApiRecharge.singleton();
        final OrderModel orderModel = order();

        if (!inquiring) {
            // onProgressStart sets inquiring before the request is sent, so the guard above holds
            // until the callback runs.
            onProgressStart();
            new InquiryMp(PayChannel.DEFAULT_INQUIRY_TIME, orderModel.payId, new AlListener<Void>() {

                @Override
                public void onFinished(AlResult<Void> result) {
                    AlLog.v("///////////////// %s", result);
                    // Clears inquiring before the code is examined, so a later resume can inquire
                    // again when this reply was not terminal.
                    onProgressFinished();

                    int statusCode = result.code();
                    // The code and message are recorded on the shared order status whatever the
                    // outcome.
                    recharge.orderStatus()
                            .code(statusCode).details(result.message());

                    if (result.success()) {
                        // ModelProvider later reads this id through GiabPref.getChannelId to
                        // preselect the same channel.
                        GiabPref.saveChannelId(orderModel.channelId);
                    }

                    // Only these three codes end the flow; any other code leaves the screen
                    // waiting for the next resume to inquire again.
                    if (statusCode == AlResult.SUCCESS || statusCode == AlResult.CANCELLED
                            || statusCode == AlResult.FAILED) {
                        if (!inquiryFinished) {
                            inquiryFinished = true;
                            onMpResult();
                        }
                    }
                }
            }).inquiry();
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

    protected void onMpResult() {
        FragmentActivity activity = getActivity();
        // The callback can arrive after the activity is gone, so no transaction is started unless
        // the activity is still valid.
        if (AlChecker.isActivityValid(activity)) {
            FragmentTransaction transaction = activity.getSupportFragmentManager()
                    .beginTransaction();

            GiabConfig config = ApiRecharge.singleton().giab().config();
            // The SDK config's enter and exit animations are applied, and commitAllowingStateLoss
            // lets the commit go through even after the activity's state has been saved.
            transaction.setCustomAnimations(
                    config.startEnterAnim(), config.startExitAnim(),
                    config.finishEnterAnim(), config.finishExitAnim()
            )
                    .add(R.id.container_fragment, new OrderStatusFragment())
                    .commitAllowingStateLoss();
        }
    }

    protected final void onProgressStart() {
        inquiring = true;
        // The dialog is created once and reused for every later inquiry.
        if (progress == null) {
            progress = ProgressDialog.show(getActivity());
        }
        if (!progress.isShowing()) {
            progress.show();
        }
    }

    private void onProgressFinished() {
        inquiring = false;
        // Any exception from dismissing is printed and ignored, so the inquiry callback still goes
        // on to record the status.
        try {
            if (null != progress && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
