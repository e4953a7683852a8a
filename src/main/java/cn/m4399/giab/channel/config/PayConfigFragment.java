/*
 * Shows a progress screen while the payment config is fetched, then moves to the next screen.
 * initView binds the retry, network-settings and close actions and starts the first fetch.
 * feedPayConfig asks GiabProvider for the config, and its callback passes the result to
 * onProgressFinished. On success it either selects the first available channel and shows that
 * channel's fragment, or ends on the order status screen. forward does each screen change by
 * replacing the container fragment.
 */
package cn.m4399.giab.channel.config;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabApp;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.status.OrderStatusFragment;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.app.AbsFragment;
import cn.m4399.giab.support.component.progress.SmoothProgressBar;

public class PayConfigFragment extends AbsFragment {

    private SmoothProgressBar progress;

    @Override
    protected int getLayoutId() {
        return R.layout.config_fragment;
    }

    @Override
    protected void initView() {
        progress = (SmoothProgressBar) findViewById(R.id.support_smooth_progress_bar);
        progress.setProgressDrawable(GiabTheme.hspDrawable());

        // CP mode swaps in its own title text; other modes keep the layout's title.
        if (giab().mode() == Giab.Mode_CP) {
            setText(R.id.tv_title, R.string.giab_action_recharge_cp);
        }

        // Button to try refresh network.
        setAction(R.id.support_component_ll_network_error, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedPayConfig();
            }
        });

        // Button to set network.
        setAction(R.id.support_component_tv_set_network, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi picker so the user can reconnect before tapping retry.
                Intent i = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                GiabTheme.startActivity(getActivity(), i);
            }
        });

        // Button to close the activity.
        setAction(R.id.container_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        feedPayConfig();
    }

    private void feedPayConfig() {
        onProgressStart();

        final GiabApp app = giab().app();
        final GiabProvider provider = GiabProvider.get();
        provider.forwardPayConfig(app.key(), app.union(), new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> ret) {
                final ApiRecharge apiRecharge = ApiRecharge.singleton();

                // Stops here when abortIfCorrupted reports true, before any view or fragment
                // change.
                if (apiRecharge.abortIfCorrupted(getActivity())) {
                    return;
                }

                // Runs before the success check, so a non-network failure has already moved to the
                // status screen by the time the toast below shows.
                onProgressFinished(ret);

                if (!ret.success()) {
                    ActivityExt.showToast(ret.message());
                    return;
                }

                // Select the first channel while online channels exist.
                String channel = provider.hasPayConfig() ? apiRecharge.firstChannel() : null;
                if (channel == null) {
                    // With no channel to offer, the order ends as ABORT and the status screen
                    // gives the reason.
                    apiRecharge.orderStatus()
                            .code(GiabResult.ABORT)
                            .details(R.string.config_no_available_channel);
                    OrderStatusFragment status = new OrderStatusFragment();
                    forward(status);
                    return;
                }

                // Records the chosen channel on the order before that channel's fragment is
                // created.
                order().withChannel(channel);

                AbsFragment waiting = provider.giabFactory()
                        .newChannelFragment(channel, new Bundle());
                forward(waiting);
            }
        });
    }

    private void forward(Fragment fragment) {
        // The callback can arrive after the fragment has detached, when getActivity is null, so
        // nothing happens then; commitAllowingStateLoss avoids the exception commit throws once
        // the activity has saved its state.
        if (getActivity() == null || fragment == null) {
            return;
        }
        // Replace the current fragment
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.container_fragment, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Success hides the error panel and fills the bar; a network error shows the retry panel and
     * fills the bar; any other failure ends the order as ABORT with the result's message and moves
     * to the status screen.
     */
    private void onProgressFinished(AlResult<?> ret) {
        if (ret.success()) {
            setVisible(R.id.support_component_ll_network_error, false);
            progress.changeProgress(100, true);

            return;
        }

        // show network error tips
        if (ret.isNetworkError()) {
            setVisible(R.id.support_component_ll_network_error, true);
            progress.changeProgress(100, true);

            return;
        }
        ApiRecharge.singleton()
                .orderStatus()
                .code(GiabResult.ABORT)
                .details(ret.message());
        OrderStatusFragment status = new OrderStatusFragment();
        forward(status);
    }

    private void onProgressStart() {
        // Retries come through here too, so the error panel from an earlier failed attempt is
        // hidden first.
        setVisible(R.id.support_component_ll_network_error, false);

        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        // Advance the progress randomly up to 40.
        progress.useRandomProgress(40);
    }

    @Override
    public boolean onBackPressed() {
        // Disable back key when waiting retrieve payment config.
        return true;
    }
}
