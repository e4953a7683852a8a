/*
 * Shows the final payment status screen. initModel picks a success or abnormal StatusUi from the
 * current order status, and the layout and views come from that UI. On resume the fragment asks
 * StatusProvider to sync with the server, then lets the UI add its server-dependent parts. Leaving
 * by back press or the return icon ends the whole recharge flow.
 */
package cn.m4399.giab.order.status;

import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.support.AlProgress;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.app.AbsFragment;
import cn.m4399.giab.support.component.progress.SmoothProgressBar;

/**
 * 根据 Push 和 Remote 获取到的订单支付的状态，展示不同的订单支付状态视图。
 */
public class OrderStatusFragment extends AbsFragment {
    private StatusUi ui;
    private StatusProvider provider;

    @Override
    protected int getLayoutId() {
        // ui is only assigned in initModel, so that must run before this.
        return ui.layoutId();
    }

    @Override
    protected boolean initModel() {
        ui = StatusUiFactory.newStatusUi();
        provider = new StatusProvider();

        return true;
    }

    @Override
    protected void initView() {
        ui.inflate(getActivity(), mRootView);

        setAction(R.id.iv_return, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
    }

    @Override
    public void onActivityFinish() {
        // NOTE: Exit the whole process of recharge.
        ApiRecharge.singleton().onFinished();
    }

    @Override
    public boolean onBackPressed() {
        finishActivity();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        final SmoothProgressBar progress = (SmoothProgressBar) findViewById(R.id.support_smooth_progress_bar);
        progress.setProgressDrawable(GiabTheme.hspDrawable());

        // hadSynced is set after any reply, success or not, so this fragment instance never
        // repeats the request.
        if (provider.hadSynced) {
            return;
        }

        // 支付信息
        provider.providerStatus(new AlProgress<Void>() {
            @Override
            public void onStart() {
                progress.useRandomProgress(50);
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                if (ApiRecharge.singleton().abortIfCorrupted(getActivity())) {
                    return;
                }
                // Runs whether or not the request succeeded; on failure the UI shows the defaults
                // already held in OrderStatus.
                ui.afterSynced(getActivity());
                progress.changeProgress(100, true);
            }
        });
    }
}
