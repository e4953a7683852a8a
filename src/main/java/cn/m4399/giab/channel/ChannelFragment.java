/*
 * Hosts the main pay screen, where the user picks a channel and confirms. The factory builds an
 * inflater for the order's current channel, and selecting another channel updates the order and
 * rebuilds the UI through a new inflater. Confirming first checks the pay agreement tick box when
 * it is shown. It then either pushes the factory's secondary screen (card channels) or calls
 * recharge() directly. Closing the activity from this screen reports the finish to ApiRecharge.
 */
package cn.m4399.giab.channel;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.m4399.giab.R;
import cn.m4399.giab.component.widget.URLTextView;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabActivity;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.app.AbsFragment;

public class ChannelFragment extends AbsPayFragment {
    @Override
    protected void initView() {
        // Do not pay if sdk not inited
        if (ApiRecharge.singleton().abortIfCorrupted(getActivity())) {
            return;
        }

        final GiabFactory factory = GiabProvider.get().giabFactory();

        // On each selection the SDK is checked again, and the order is switched to the chosen
        // channel. A fresh inflater is then built for order().channelId, which is now the new
        // channel. Passing this listener along means later selections from the new UI come back to
        // the same handler.
        OnSelectedListener listener = new OnSelectedListener() {
            @Override
            public void onSelected(String channel) {
                // Do not pay if sdk not inited
                if (ApiRecharge.singleton().abortIfCorrupted(getActivity())) {
                    return;
                }

                // 切换到所选通道
                order().withChannel(channel);
                // 更新用户界面
                factory.newChannelInflater(order().channelId, mRootView, this).onChannelChanged();
            }
        };

        // 填写当前通道的界面
        factory.newChannelInflater(order().channelId, mRootView, listener).inflate(getActivity());

        // 返回
        setAction(R.id.iv_return, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActivityBackPressed();
            }
        });

        // 立即充值按钮
        setAction(R.id.btn_confirm, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 显示支付协议时，判断是否勾选了支付协议
                View rlyPayProtocol = findViewById(R.id.container_iv_pay_protocol);
                View ivProtocol = findViewById(R.id.container_iv_protocol);
                // The agreement is enforced only when both protocol containers are visible. If the
                // tick box is not selected, the user gets a toast naming the agreement text, the
                // keyboard is closed so the toast is seen, and no payment starts.
                if (rlyPayProtocol.getVisibility() == View.VISIBLE
                        && ivProtocol.getVisibility() == View.VISIBLE) {
                    View ivPayProtocol = findViewById(R.id.iv_pay_protocol);
                    if (!ivPayProtocol.isSelected()) {
                        URLTextView tvProtocol = (URLTextView) findViewById(R.id.tv_pay_protocol);
                        ActivityExt.showToast(getString(R.string.channel_toast_agreement_formatter,
                                tvProtocol.getText()));
                        hideSoftKeyboard();
                        return;
                    }
                }
                // 防止快速多次点击
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 500);

                // The factory returns a CardFragment for card channels and null for any other
                // channel.
                final AbsFragment secFragment =
                        factory.newSecondaryFragment(order().channelId);

                // 有二级界面则显示，否则直接充值
                if (secFragment != null) {
                    // The activity may already be gone; then the secondary screen is simply not
                    // shown.
                    GiabActivity activity = (GiabActivity) getActivity();
                    if (activity != null) {
                        activity.addFragment(secFragment, true);
                    }
                } else {
                    recharge();
                }
            }
        });
    }

    /**
     * Reaching activity finish from this screen means the recharge flow was closed or cancelled,
     * so ApiRecharge is told it is over.
     */
    @Override
    public void onActivityFinish() {
        // 充值中心被关闭或被取消
        ApiRecharge.singleton().onFinished();
    }

    private void hideSoftKeyboard() {
        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) AlContext.appContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && inputMethodManager.isActive()) {
                // Only the amount editor is cleared from the keyboard here, and only if this
                // layout contains it.
                View focusedView = findViewById(R.id.money_item_editor);
                if (focusedView != null) {
                    inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Callback from channel inflaters to this fragment when the user picks a channel.
     */
    public interface OnSelectedListener {
        /**
         * 当选中通道时触发，携带当前所选通道的 id
         *
         * @param channelId 当前所选通道的 id
         */
        void onSelected(String channelId);
    }
}
