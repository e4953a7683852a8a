/*
 * Runs a payment and shows its outcome, as the base for the channel and card pay screens.
 * recharge() asks the current factory for a pay implementation for the order's channel and starts
 * it. The result comes back through a listener to onPayFinished, which either moves to the order
 * status screen or stays put and shows a toast. onResume hands the same payImpl a listener so a
 * payment can also report its result when the fragment comes back to the front. The layout id is
 * read lazily from the fragment arguments under KEY_FRAGMENT_LAYOUT.
 */
package cn.m4399.giab.channel;

import android.os.Bundle;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.channel.impl.AbsPayImpl;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.order.status.OrderStatus;
import cn.m4399.giab.order.status.OrderStatusFragment;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.app.AbsFragment;

public abstract class AbsPayFragment extends AbsFragment {
    public static final String KEY_FRAGMENT_LAYOUT = "AbsPayFragment.KEY_FRAGMENT_LAYOUT";
    /**
     * Set only by recharge(), and replaced on each call; while it is still null, onResume has
     * nothing to resume.
     */
    protected AbsPayImpl payImpl;

    /**
     * Cached layout id; 0 means it has not been read from the arguments yet.
     */
    private int layoutId;

    /**
     * Shared end point for both doPay and onResume results; the message or screen comes from
     * ApiRecharge's order status, not from the result object.
     */
    private void onPayFinished(AlResult<?> result) {
        AlLog.v("*************: %s", result);
        OrderStatus status = ApiRecharge.singleton().orderStatus();
        if (result.success()) {
            replaceFragment(new OrderStatusFragment());
        } else {
            // A reusable marker keeps the user on the current screen with a toast so they can pay
            // again. Cancelled or timed-out orders show the status subject, and any other code
            // shows the status details.
            if (ApiRecharge.singleton().marker().reusable()) {
                // Show other useful pay messages.
                switch (status.code) {
                    case GiabResult.CANCELLED:
                    case GiabResult.TIMEOUT:
                        ActivityExt.showToast(status.subject);
                        break;
                    default:
                        // To show the reason.
                        ActivityExt.showToast(status.details);
                        break;
                }
            } else {
                // Show the failure tips.
                replaceFragment(new OrderStatusFragment());
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // If the argument is absent, getInt yields 0, so the lookup is repeated on every call
        // until a non-zero id is found.
        if (layoutId == 0) {
            final Bundle arguments = getArguments();
            if (arguments != null) {
                layoutId = arguments.getInt(KEY_FRAGMENT_LAYOUT);
            }
        }
        return layoutId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bails out before touching payImpl when the SDK singleton is not ready or the activity
        // can no longer host UI.
        if (!ApiRecharge.singleton().isReady() || !AlChecker.isActivityValid(getActivity())) {
            AlLog.e("ERROR: sdk object destroyed or activity invalid...");
            ActivityExt.showToast(R.string.giab_msg_restore_error);
            return;
        }

        if (payImpl != null) {
            payImpl.onResume(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    onPayFinished(result);
                }
            });
        }
    }

    protected final void recharge() {
        // Do not pay if sdk not inited
        if (ApiRecharge.singleton().abortIfCorrupted(getActivity())) {
            return;
        }
        // The factory may return null for a channel, in which case nothing is paid and no listener
        // is registered.
        payImpl = GiabProvider.get().giabFactory().newPayImpl(order().channelId);
        if (payImpl != null) {
            payImpl.doPay(getActivity(), new AlListener<OrderStatus>() {
                @Override
                public void onFinished(AlResult<OrderStatus> result) {
                    onPayFinished(result);
                }
            });
        }
    }
}
