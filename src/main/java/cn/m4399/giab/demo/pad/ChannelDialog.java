/*
 * Bottom sheet that pays a PAD-mode order: onCreateView builds a Giab for the stored user and
 * attaches the order TabPadFragment passed in the arguments. The channel model is fetched
 * asynchronously, and only on success are the channel list, protocol row and pay button wired up.
 * selection holds the channel the pay button uses. The first recharge result, or the sheet
 * closing, is recorded once in GiabCareTaker under memoKey, which TabPadFragment reads back after
 * the view is destroyed.
 */
package cn.m4399.giab.demo.pad;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabCallback;
import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.giab.GiabApps;
import cn.m4399.giab.demo.giab.GiabHelper;
import cn.m4399.giab.demo.giab.TabPadFragment;
import cn.m4399.giab.demo.giab.UserProvider;
import cn.m4399.giab.spi.GiabIdPoster;
import cn.m4399.giab.support.AlLog;

import java.util.List;

public class ChannelDialog extends BottomSheetDialogFragment {
    public static final String KEY_ORDER = "TabPadFragmentSheet.KEY_ORDER";
    /**
     * The key TabPadFragment queries GiabCareTaker with.
     */
    private static final String memoKey = TabPadFragment.KEY_COMMODITY_ID;
    private Giab giab;
    /**
     * Starts as the recommended channel and follows clicks; setDefaultItem may replace it.
     */
    private GiabModel.Channel selection;

    /**
     * Set after the first postGiab so that a later close does not overwrite a recorded result.
     */
    private boolean finished;

    private void initChannels(final View root, final GiabModel model) {
        selection = model.recommend;

        ListView listView = root.findViewById(R.id.pad_sheet_channels);
        final List<GiabModel.Channel> channels = model.channels;
        final ChannelAdapter adapter =
                new ChannelAdapter(listView, channels, R.layout.pay_pad_channel_item);

        // Channels in maintenance are dimmed and cannot be clicked.
        adapter.setEnablePrediction(new Prediction<GiabModel.Channel>() {
            @Override
            public boolean test(GiabModel.Channel value) {
                return !value.inMtState;
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Clicks on disabled rows never arrive, so selection only ever takes usable
                // channels here.
                adapter.setItemChecked(pos);
                selection = channels.get(pos);
            }
        });

        // Set default item: the recommended channel, or the first usable one while that is
        // missing or in maintenance. Only usable channels are tested here.
        adapter.setDefaultItem(new Prediction<GiabModel.Channel>() {
            @Override
            public boolean test(GiabModel.Channel value) {
                // Example: channels A, B and C, with A recommended but in maintenance. A is
                // skipped as disabled, B arrives while selection is A, so selection becomes B and
                // B is checked. With C recommended and usable, B fails the id match and C is
                // checked.
                if (selection == null || selection.inMtState) {
                    selection = value;
                }
                return value.id.equals(selection.id);
            }
        });
    }

    private void initProtocol(View root, final GiabModel model) {
        final ViewGroup container = root.findViewById(R.id.pad_sheet_protocol_container);
        final GiabModel.Protocol protocol = model.protocol;
        // Without a protocol the whole row is hidden, and initRecharge skips the checkbox test.
        if (protocol.isNull()) {
            container.setVisibility(View.GONE);
        } else {
            CheckBox indicator = root.findViewById(R.id.pad_sheet_protocol_indicator);
            // A protocol checked by default is ticked and hidden, so the pay check always passes.
            if (protocol.defaultChecked) {
                indicator.setChecked(true);
                indicator.setVisibility(View.GONE);
            } else {
                // Otherwise the box mirrors protocol.checked and writes each change back to it.
                indicator.setChecked(protocol.checked);
                indicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        protocol.setChecked(isChecked);
                    }
                });
            }

            TextView protocolView = root.findViewById(R.id.pad_sheet_protocol_text);
            // From html protocol.
            protocolView.setText(Html.fromHtml(protocol.link));
            // Handle the webLinks in protocol text.
            protocolView.setMovementMethod(new WebLinkMethod());
        }
    }

    private void initRecharge(final View root, final GiabModel model) {
        View recharge = root.findViewById(R.id.btn_recharge);
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkbox = root.findViewById(R.id.pad_sheet_protocol_indicator);
                TextView protocol = root.findViewById(R.id.pad_sheet_protocol_text);
                // A hidden but ticked box passes too; the warning quotes the protocol text.
                if (!model.protocol.isNull() && !checkbox.isChecked()) {
                    toastMessage(getString(R.string.pad_sheet_protocol_warning, protocol.getText()));
                } else {
                    // The channel is set just before each start, so a retry after picking another
                    // row pays with the new channel.
                    giab.channel(selection.id)
                            .callback(new GiabCallback() {
                                @Override
                                public void onRechargeFinished(GiabResult result, GiabOrder order) {
                                    // Recorded before the toast; only the first result per dialog
                                    // is kept.
                                    postGiab(result.getCode());
                                    toastResult(result);
                                }
                            }).start(requireActivity());
                }
            }
        });
    }

    private void postGiab(int resultCode) {
        // Two callers reach here, a recharge result and onDestroyView's cancel; whichever comes
        // first wins.
        if (null == giab || finished) {
            return;
        }

        // An entry already held for this user goes through update; otherwise retain keeps it only
        // for codes other than success, failure or processing, such as the cancel sent on closing.
        if (GiabCareTaker.contains(memoKey, giab.user().id())) {
            // Update to finish status.
            GiabCareTaker.update(memoKey, giab, resultCode);
        } else {
            // Preserve it.
            GiabCareTaker.retain(memoKey, giab, resultCode);
        }

        finished = true;
    }

    private void initView(final View root) {
        Giab.setExternalIdPoster(new GiabIdPoster() {
            @Override
            public void doPost(Activity activity) {
                // 接到事件后直接标记为已回传
                Giab.onIdPosted();
            }
        });

        // Asynchronous; on failure only a toast shows, leaving the list empty and the pay button
        // without a listener.
        giab.getModel(new GiabModel.Callback() {
            @Override
            public void onResult(GiabResult result, GiabModel model) {
                if (result.isSuccess()) {
                    initChannels(root, model);
                    initProtocol(root, model);
                    initRecharge(root, model);
                } else {
                    toastResult(result);
                }
            }
        });
    }

    private void toastMessage(String message) {
        Toast.makeText(requireActivity(), "【Demo】：" + message, Toast.LENGTH_SHORT).show();
    }

    private void toastResult(GiabResult result) {
        Toast.makeText(requireActivity(),
                "【Demo】：" + result.getCode() + ", " + result.getMessage(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pay_pad_sheet, container, false);

        UserProvider user = new UserProvider();
        // The user comes from the stored prefs. Mode_PAD matches TabPadFragment.mode().
        giab = new Giab()
                .mode(Giab.Mode_PAD)
                .app(GiabApps.current().app.bizId("2100002606"))
                .user(new GiabUser(user.id, user.name, user.accessToken)
                        .nick(user.nick).server("0"))
                .mark(GiabHelper.mockMark());

        // A missing argument or order leaves this Giab without an order, which
        // GiabMemento.toString prints as _.
        if (getArguments() != null) {
            GiabOrder order = (GiabOrder) getArguments().getSerializable(KEY_ORDER);
            if (order != null) {
                AlLog.v(order);
                giab.order(order);
            }
        }

        initView(root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing without any result records a cancel, so the payment can be continued from
        // TabPadFragment.
        postGiab(GiabResult.CANCELLED);
    }
}
