/*
 * Base for the recharge screen's view binders, which fill a shared root view with the account
 * name, the list of supported pay channels, the order description, the protocol link and the
 * confirm button. inflate runs these steps in order and then registers a layout listener that
 * scrolls the form down when the soft keyboard takes space. The order and the pay config are read
 * on demand from the ApiRecharge and GiabProvider singletons, not cached. Subclasses supply the
 * confirm text and may override the inflate steps.
 */
package cn.m4399.giab.channel.inflator;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.GiabFactory;
import cn.m4399.giab.channel.config.PayChannel;
import cn.m4399.giab.channel.config.PayConfig;
import cn.m4399.giab.channel.widget.ChannelItem;
import cn.m4399.giab.channel.widget.ChannelItemBox;
import cn.m4399.giab.component.widget.URLTextView;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabPref;
import cn.m4399.giab.order.OrderFormula;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.ActivityResizeHelper;
import cn.m4399.giab.support.app.HtmlFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GiabInflater {
    /**
     * Filled by inflateChannelGrid and read by ChannelGridAdapter, so the adapter relies on that
     * step having run first.
     */
    protected List<ChannelItem> mAllChannels;
    protected final OrderFormula F = new OrderFormula();
    protected final View mRoot;
    protected final ChannelFragment.OnSelectedListener mOnSelectedListener;

    public GiabInflater(View root, ChannelFragment.OnSelectedListener onSelectedListener) {
        mRoot = root;
        mOnSelectedListener = onSelectedListener;
    }

    private void inflateChannelGrid() {
        // Each channel the factory supports for the config's app union is wrapped together with
        // the order's current channel id. The result is sorted by ChannelItem's own ordering.
        List<PayChannel> channels = payConfig().channels;
        mAllChannels = new ArrayList<>();

        // Filter out unsupported channels and rebuild the list of channels.
        GiabFactory giabFactory = GiabProvider.get().giabFactory();
        String company = payConfig().appUnion;
        for (int i = 0; i < channels.size(); i++) {
            PayChannel channel = channels.get(i);

            // Filter out the unsupported channels
            if (giabFactory.supportChannel(company, channel.id)) {
                mAllChannels.add(new ChannelItem(channel, order().channelId));
            }
        }
        // Sort the channels list.
        Collections.sort(mAllChannels);

        GridView grid = findViewById(R.id.channel_grid);
        if (grid != null) {
            grid.removeAllViewsInLayout();
            grid.setAdapter(new ChannelGridAdapter());
        }
    }

    private class ChannelGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAllChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return mAllChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled box shows the channel it was built for, so another channel gets its own.
            if (view == null || view.getTag() != mAllChannels.get(position)) {
                view = new ChannelItemBox(parent,
                        mAllChannels.get(position), mOnSelectedListener);
                view.setTag(mAllChannels.get(position));
            }
            // 将渠道按钮设置为不可点击状态
            view.setEnabled(false);
            return view;
        }
    }

    public static GiabInflater newCardUiNormal(View root) {
        return new CardUiNormal(root);
    }

    public static GiabInflater newCardUiPad(View root) {
        return new CardUiPad(root);
    }

    abstract protected int getConfirmText();

    protected PayChannel channel() {
        // Looks up the config entry matching the order's current channel id.
        return payConfig().channel(order().channelId);
    }

    protected final <T extends View> T findViewById(int id) {
        // Android returns null when the root has no view with this id, so callers that may lack a
        // view check for null.
        return mRoot.findViewById(id);
    }

    protected Giab giab() {
        return ApiRecharge.singleton().giab();
    }

    public void inflate(FragmentActivity activity) {
        // 用户信息
        inflateAccountView();
        inflateChannelGrid();
        inflateDescProtocol(activity);
        // 按钮信息
        inflateConfirmBtn();
        // 一旦键盘弹起，立刻自动刷新到最底部
        scrollToBottom(activity);
    }

    protected final void inflateAccountView() {
        ((TextView) findViewById(R.id.tv_user_name)).setText(giab().user().name());
    }

    protected final void inflateConfirmBtn() {
        TextView confirm = findViewById(R.id.btn_confirm);

        confirm.setText(getConfirmText());
        // This re-enables the button even if an amount check disabled it earlier.
        confirm.setEnabled(true);
    }

    /**
     * 显示充值说明和充值协议<br/>
     * 如果这两项都为空，则将 R.id.giab_container_extra_text 区域隐藏
     */
    protected void inflateDescProtocol(final FragmentActivity activity) {
        ApiRecharge rechargeModel = ApiRecharge.singleton();
        // 充值说明
        String extraDescription = rechargeModel.giab().order().description();
        // An empty or null description hides only its own text view here.
        boolean hasExtraDesc = !TextUtils.isEmpty(extraDescription);
        TextView extraDescTV = findViewById(R.id.tv_order_desc);
        if (hasExtraDesc) {
            extraDescTV.setText(extraDescription);
        } else {
            extraDescTV.setVisibility(View.GONE);
        }

        final PayConfig payConfig = payConfig();
        boolean hasProtocol = !TextUtils.isEmpty(payConfig.protocolLink);
        // The protocol is shown only when the giab config allows it and a link exists. Its
        // checkbox starts from the saved preference, which defaults to unchecked.
        if (giab().config().showPayProtocol() && hasProtocol) {
            boolean checked = GiabPref.isProtocolChecked(false);

            final ImageView ivProtocol = findViewById(R.id.iv_pay_protocol);
            ivProtocol.setSelected(checked);

            ViewGroup containerProtocol = findViewById(R.id.container_iv_protocol);
            // When the config marks the protocol as already checked, the toggle is hidden and the
            // user can't change it.
            if (!payConfig.protocolChecked) {
                containerProtocol.setVisibility(View.VISIBLE);
                containerProtocol.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final boolean selected = ivProtocol.isSelected();
                        ivProtocol.setSelected(!selected);
                        // 保存状态
                        GiabPref.saveProtocolChecked(!selected);
                    }
                });
            } else {
                containerProtocol.setVisibility(View.GONE);
            }

            URLTextView tvProtocol = findViewById(R.id.tv_pay_protocol);
            tvProtocol.setViewHtmlText(payConfig.protocolLink);
            tvProtocol.setEnablePressStatus(true);
            tvProtocol.setTextClickListener(new URLTextView.OnTextClickListener() {
                @Override
                public void onTextClickListener(String url, String text) {
                    // Links with an empty url are ignored; any other link opens in an HtmlFragment
                    // titled with the protocol name.
                    if (!TextUtils.isEmpty(url)) {
                        HtmlFragment.Creator()
                                .url(url)
                                .title(payConfig.protocolName)
                                .show(activity);
                    }
                }
            });
        } else {
            setInflatable(R.id.container_iv_pay_protocol, false);
        }

        // 充值说明、协议不显示自然也隐藏
        if (!hasExtraDesc && !hasProtocol) {
            setInflatable(R.id.giab_container_extra_text, false);
        }
    }

    public void onChannelChanged() {
        // Re-applies the confirm text, which a subclass may base on the newly chosen channel, and
        // re-enables the button.
        inflateConfirmBtn();
    }

    protected OrderModel order() {
        return ApiRecharge.singleton().orderModel();
    }

    protected PayConfig payConfig() {
        return GiabProvider.get().payConfig();
    }

    protected final void scrollToBottom(final Activity activity) {
        final View root = findViewById(R.id.container_adaptive_scrollview);

        if (root != null) {
            // ADJUST_RESIZE makes the window shrink when the keyboard opens, which triggers the
            // layout pass watched below.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            final ViewTreeObserver observer = root.getViewTreeObserver();
            // The listener stays registered and runs on every global layout pass of this tree.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View decorView = activity.getWindow().getDecorView();
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);
                    // For example, a root height of 1920 with a visible frame ending at 1100 gives
                    // 820 hidden pixels.
                    int hidden = decorView.getRootView().getHeight() - rect.bottom;

                    // 键盘显式将可视区域高度变小导致当前布局变化
                    // A navigation bar alone covers less than that.
                    if (hidden > ActivityResizeHelper.getNavigationBarHeight(activity)) {
                        View scrollView = findViewById(R.id.container_adaptive_scrollview);
                        // The fixed 1000 px scroll is clamped by ScrollView at its bottom, so it
                        // amounts to "scroll to the end".
                        if (scrollView instanceof ScrollView) {
                            ((ScrollView) scrollView).smoothScrollBy(0, 1000);
                        }
                    }
                }
            });
        }
    }

    /**
     * A missing view is ignored, so subclasses whose layouts lack some ids can still call this.
     */
    protected final void setInflatable(int id, boolean inflatable) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(inflatable ? View.VISIBLE : View.GONE);
        }
    }

    protected final void setText(int id, CharSequence text) {
        TextView tv = mRoot.findViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
    }
}
