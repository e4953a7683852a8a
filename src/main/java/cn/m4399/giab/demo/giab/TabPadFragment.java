/*
 * Pay tab for the PAD mode: it builds an order from the form, then either opens ChannelDialog to
 * pick a channel or resumes a remembered payment. A GiabMemento from GiabCareTaker, keyed by
 * KEY_COMMODITY_ID and the stored user id, sets the button text and decides whether doRecharge
 * offers to continue. When the dialog's view is torn down, a one-shot lifecycle callback reloads
 * that memento, so whatever the dialog recorded while closing is seen on the next tap.
 */
package cn.m4399.giab.demo.giab;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabCallback;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.pad.ChannelDialog;
import cn.m4399.giab.demo.pad.GiabCareTaker;
import cn.m4399.giab.demo.pad.GiabMemento;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONStringer;

public class TabPadFragment extends AbsModeFragment {
    /**
     * ChannelDialog stores mementos under this key and this fragment queries with it.
     */
    public static final String KEY_COMMODITY_ID = "b1946ac92492d2347c6235b4d2611184";
    public static final int DEFAULT_MONEY_FEN = 100;
    /**
     * Set by loadMemento in initView and again after each ChannelDialog closes; query returns an
     * empty memento rather than null when nothing is stored.
     */
    private GiabMemento giabMemento;

    private void loadMemento() {
        giabMemento = GiabCareTaker.query(KEY_COMMODITY_ID, new UserProvider().id);

        TextView btnPay = findViewById(R.id.btn_recharge);
        // Reusability depends on age, so this label is only a snapshot: a mark memento loaded 50 s
        // after creation reads continue here but fails markReusable once a minute has passed.
        btnPay.setText(giabMemento.reusable()
                ? R.string.pad_action_pay_continue : R.string.giab_action_pay);
    }

    private void showChannelDialog() {
        ChannelDialog channelDialog = new ChannelDialog();
        Bundle arg = new Bundle();
        // The order is serialized into the arguments; ChannelDialog reads it back under the same
        // KEY_ORDER in onCreateView.
        arg.putSerializable(ChannelDialog.KEY_ORDER, newOrder());
        channelDialog.setArguments(arg);
        channelDialog.show(getFragmentManager(), "BottomSheetDialogFragment");

        if (getFragmentManager() != null) {
            // Registered non-recursively, so only this manager's own fragments are seen; the
            // listener ignores every other fragment and removes itself on the first ChannelDialog
            // teardown.
            getFragmentManager().registerFragmentLifecycleCallbacks(
                    new FragmentManager.FragmentLifecycleCallbacks() {
                        @Override
                        public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                            super.onFragmentViewDestroyed(fm, f);
                            if (TextUtils.equals(f.getClass().getName(),
                                    ChannelDialog.class.getName())) {
                                loadMemento();
                                // Each opening registers its own callback again.
                                fm.unregisterFragmentLifecycleCallbacks(this);
                            }

                        }

                    }, false);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.pay_pad_fragment;
    }

    @Override
    protected void initView() {
        super.initView();
        loadMemento();
    }

    @Override
    int mode() {
        return Giab.Mode_PAD;
    }

    @Override
    GiabOrder newOrder() {
        // value() receives the money field with DEFAULT_MONEY_FEN, and the commodity field with a
        // fixed label.
        GiabOrder order = new GiabOrder(value(R.id.edt_money, DEFAULT_MONEY_FEN))
                .commodity(value(R.id.edt_commodity, "VIP礼包一个"));

        JSONStringer sendData = new JSONStringer();
        try {
            sendData.object()
                    .key("mock_k1").value("mock_v1")
                    .key("mock_k2").value("mock_v2")
                    .endObject();

            // Passthrough and persistForms run only when the JSON builds; on JSONException the
            // order is still returned, just without passthrough data.
            order.passthrough(sendData.toString());
            persistForms(order);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return order;
    }

    @Override
    protected void doRecharge() {
        System.out.printf(Locale.getDefault(),
                "[GIAB]: %s, arg3rdReusable? %s, markReusable? %s%n",
                giabMemento, giabMemento.arg3rdReusable(), giabMemento.markReusable());

        // Checked again at tap time instead of trusting the label from loadMemento, so a memento
        // that has expired since then goes straight to the channel dialog.
        if (giabMemento.markReusable() || giabMemento.arg3rdReusable()) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.pad_arg3rd_confirm)
                    .setPositiveButton(R.string.pad_action_pay_new,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showChannelDialog();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.pad_action_pay_continue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resumes with the remembered Giab object as it is, keeping
                                    // its earlier order and channel and resetting only mode and
                                    // callback; the memento stays in GiabCareTaker.
                                    giabMemento.restore().mode(mode())
                                            .callback(new GiabCallback() {
                                                @Override
                                                public void onRechargeFinished(
                                                        GiabResult result, GiabOrder order) {
                                                    Toast.makeText(requireActivity(),
                                                            "【Demo】：" + result.getCode() +
                                                                    ", " + result.getMessage(),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }).start(requireActivity());
                                    dialog.dismiss();
                                }
                            })
                    .show();

        } else {
            showChannelDialog();
        }
    }

    @Override
    String money() {
        // Reports the saved default amount as text, with DEFAULT_MONEY_FEN passed to GiabPref.get
        // as the second argument.
        return String.valueOf(GiabPref.get(KEY_DEFAULT_MONEY, DEFAULT_MONEY_FEN));
    }
}
