/*
 * Renders one payment channel as a tile with a name, a network icon and a badge, inside a parent
 * group of sibling tiles. A channel in maintenance is disabled, and a channel that cannot pay the
 * amount is dimmed and answers taps with a toast. For the youbi channel the name slot shows the
 * user's balance, which GiabProvider supplies at once, after a delay, or on tap. A youbi tap
 * selects the tile only once that balance is known and covers the order money. Selecting a tile
 * clears the selection on all siblings, then reports the channel id to the listener.
 */
package cn.m4399.giab.channel.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.config.PayChannelId;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.provider.GiabProvider;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.network.NetworkImageView;

public class ChannelItemBox extends LinearLayout {
    private ChannelFragment.OnSelectedListener mItemListener;
    private TextView tvChannelName;
    /**
     * Becomes true once a youbi balance has been read. Until then, a tap on the youbi tile starts
     * a query instead of selecting the tile.
     */
    private boolean youbiInquired = false;

    /**
     * This is the layout-inflation constructor: it inflates nothing and sets no listener, so the
     * tile has no content or click handling.
     */
    public ChannelItemBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelItemBox(ViewGroup parent, final ChannelItem item, ChannelFragment.OnSelectedListener listener) {
        super(parent.getContext());
        mItemListener = listener;

        // The layout is inflated into this box itself, so the findViewById calls in the helpers
        // below can find its children; this call must come before them.
        GiabTheme.newLayoutInflater(getContext()).inflate(R.layout.channel_item, this);
        inflateContainer(parent, item);
        inflateNameView(item);
        inflateIcoView(item);
        inflateBadgeView(item);
    }

    private void inflateBadgeView(ChannelItem item) {
        TextView tvBadge = (TextView) findViewById(R.id.tv_channel_badge);
        // Maintenance takes precedence: a channel in maintenance shows the maintenance badge even
        // when it has badge text of its own.
        if (item.inMtState) {
            tvBadge.setVisibility(VISIBLE);
            tvBadge.setText(R.string.channel_state_badge_in_mt);
            tvBadge.setBackgroundResource(R.drawable.channel_item_badge_bg_mt);
        } else if (item.hasBadge()) {
            tvBadge.setVisibility(VISIBLE);
            tvBadge.setText(item.badge);
            tvBadge.setBackgroundResource(GiabTheme.attrDrawable(getContext(),
                    R.attr.channel_item_badge_bg_mp,
                    R.drawable.channel_item_badge_bg_mp_default));
        } else {
            // INVISIBLE keeps the badge's space in the layout, whereas GONE would remove it.
            tvBadge.setVisibility(INVISIBLE);
        }
    }

    private void inflateContainer(final ViewGroup parent, final ChannelItem item) {
        final RelativeLayout container = (RelativeLayout) findViewById(R.id.container_channel_item);
        // A channel in maintenance gets no click listener and is not marked selected, even if it
        // is the default channel.
        if (item.inMtState) {
            container.setEnabled(false);
            return;
        }

        // The channel item is half transparent when it can not pay this money.
        if (!item.supportMoney) {
            container.setAlpha(0.5f);
        }

        container.setEnabled(true);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this money can not be supported by this channel, reject with a toast.
                if (!item.supportMoney) {
                    ActivityExt.showToast(R.string.channel_state_money_invalid);
                    return;
                }

                // If it's youbi paying, ensure the user can afford to pay.
                if (isYoubi(item)) {
                    // The first tap before any balance is known only starts a query; the user has
                    // to tap again after the query succeeds.
                    if (!youbiInquired) {
                        inflateYoubiText();
                        return;
                    }

                    // The cached balance is compared with the order money. For example, a balance
                    // of 8.0 and a cost of 10 shows the toast and leaves the selection unchanged.
                    double userOwns = GiabProvider.get().youbi();
                    double cost = ApiRecharge.singleton().giab().order().money();
                    if (userOwns < cost) {
                        ActivityExt.showToast(R.string.impl_youbi_not_affordable);
                        return;
                    }
                }

                // Deselect all the other items, then select this one.
                int childCount = parent.getChildCount();
                // Walks all of the parent's children; children without a channel container are
                // skipped.
                for (int i = childCount; i > 0; i--) {
                    View child = parent.getChildAt(i - 1);
                    View container = child.findViewById(R.id.container_channel_item);
                    if (container != null) {
                        container.setSelected(false);
                    }
                }
                // This is the outer container from inflateContainer; the loop's variable of the
                // same name exists only inside the loop.
                container.setSelected(true);

                // Notify the listener of the selected channel.
                if (null != mItemListener) {
                    mItemListener.onSelected(item.id);
                }
            }
        });

        // The default channel is shown as selected without calling the listener.
        if (item.defaultOne) {
            container.setSelected(true);
        }
    }

    private void inflateIcoView(ChannelItem item) {
        NetworkImageView ivChannelIcon = (NetworkImageView) findViewById(R.id.iv_channel_ico);
        ivChannelIcon.setDefaultImageResId(R.drawable.channel_item_ico_placeholder);
        // The placeholder is shown until the image loader delivers the icon from item.url.
        ivChannelIcon.setImageUrl(item.url, AlContext.imageLoader());

        if (item.inMtState) {
            ivChannelIcon.setAlpha(0.5f);
        }
    }

    private void inflateNameView(ChannelItem item) {
        tvChannelName = (TextView) findViewById(R.id.tv_channel_name);
        if (isYoubi(item)) {
            tvChannelName.setText(R.string.youbi_balance_in_refreshing);

            // Update the view state if youbi balance is known, otherwise read it again after a delay.
            final double youbi = GiabProvider.get().youbi();
            // A balance above -1 counts as known; -1 or less means it has not been read yet.
            if (youbi > -1) {
                youbiInquired = true;
                setYoubiText(youbi);
            } else {
                // Reads the balance once more after youbiDelay(). If it is still unknown, the text
                // asks the user to refresh and youbiInquired stays false, so the next tap queries
                // again.
                tvChannelName.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final double youbi = GiabProvider.get().youbi();
                        if (youbi > -1) {
                            youbiInquired = true;
                            setYoubiText(youbi);
                        } else {
                            tvChannelName.setText(R.string.youbi_balance_to_refresh);
                        }
                    }
                }, youbiDelay());
            }
        } else {
            tvChannelName.setText(item.name);

            // If the name is too long, then adjust the font size.
            if (item.name.length() >= 5) {
                tvChannelName.setTextSize(12);
            }
        }
    }

    private void inflateYoubiText() {
        tvChannelName.setText(R.string.youbi_balance_in_refreshing);
        GiabProvider.get().youbi(new AlListener<Double>() {
            @Override
            public void onFinished(AlResult<Double> result) {
                // On failure youbiInquired stays false, so the next tap retries the query.
                if (result.success()) {
                    youbiInquired = true;
                    setYoubiText(result.data());
                } else {
                    tvChannelName.setText(R.string.youbi_balance_to_refresh);
                }
            }
        }, false);
    }

    private boolean isYoubi(ChannelItem item) {
        return item.id.equals(PayChannelId.YouBi);
    }

    private void setYoubiText(double youbi) {
        final String balance = Res.getString(R.string.youbi_balance_formatter, youbi);
        // Longer balance strings shrink more: seven or more characters use 12sp, five or six use
        // 13sp, and shorter ones keep the current size. The size is never raised again, so a later
        // shorter balance stays at the smaller size.
        if (balance.length() >= 7) {
            tvChannelName.setTextSize(12);
        } else if (balance.length() >= 5) {
            tvChannelName.setTextSize(13);
        }
        tvChannelName.setText(balance);
    }

    /**
     * Delay before reading the youbi balance again; shorter on API 22 and later.
     */
    private long youbiDelay() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? 1200 : 3000;
    }
}
