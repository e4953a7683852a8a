/*
 * Collects a card serial and password and pays with them as the secondary screen for card
 * channels. The confirm button writes both fields into the order as extras and then calls the
 * inherited recharge(). The soft keyboard is hidden when the view is torn down.
 */
package cn.m4399.giab.channel;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.m4399.giab.R;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.AlContext;

public class CardFragment extends AbsPayFragment {
    @Override
    protected void initView() {
        // 填写点卡支付的界面
        GiabProvider.get().giabFactory().newCardInflater(mRootView).inflate(getActivity());

        // 返回
        setAction(R.id.iv_return, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActivityBackPressed();
            }
        });

        // 立即充值按钮
        final EditText edtSerial = (EditText) findViewById(R.id.edt_card_serial);
        final EditText edtCipher = (EditText) findViewById(R.id.edt_card_cipher);
        // Throttles the button for 500 ms so a quick double tap cannot start two payments.
        setAction(R.id.btn_confirm, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 防止快速多次点击
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 500);
                // 填入卡号和密码后发起充值
                CardFragment.this.order()
                        .withExtra(OrderModel.KEY_CARD_SERIAL, edtSerial.getText())
                        .withExtra(OrderModel.KEY_CARD_CIPHER, edtCipher.getText());
                recharge();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 隐藏键盘
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        // Skips the work when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) AlContext.appContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard for both input fields, because either one may hold focus.
            if (inputMethodManager != null && inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(
                        findViewById(R.id.edt_card_serial).getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(
                        findViewById(R.id.edt_card_cipher).getWindowToken(), 0);
            }
        }
    }
}
