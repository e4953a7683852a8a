/*
 * Renders one preset recharge amount as a tile inside a parent group, where only one tile can be
 * selected at a time. The constructor inflates the layout, fills in the amount and currency text
 * through setContent, then wires up the click handler. A tap clears the selected state on every
 * sibling's money container, selects this one and reports the stored position to the listener.
 * Calling setContent again rebinds the same box to another amount and position.
 */
package cn.m4399.giab.channel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.main.GiabTheme;

public class MoneyItemBox extends LinearLayout {
    /**
     * Kept so that a click can clear the selection on the sibling tiles in this group.
     */
    private ViewGroup mParent;
    private OnClickedListener mItemListener;
    /**
     * The position reported on click. setContent overwrites it, so a rebound box reports its
     * latest position.
     */
    private int mPosition;

    /**
     * This is the layout-inflation constructor: it leaves the parent and listener unset and
     * registers no click handler.
     */
    public MoneyItemBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoneyItemBox(ViewGroup parent, MoneyItem money, int position,
            OnClickedListener itemListener) {
        super(parent.getContext());
        mParent = parent;
        mItemListener = itemListener;

        // Inflate the money item layout.
        GiabTheme.newLayoutInflater(getContext()).inflate(R.layout.money_item_normal, this);
        // Fill in the amount and its currency text.
        setContent(position, money);

        // Must run after inflation, because it looks up the container that the layout created.
        registerCallback();
    }

    private void registerCallback() {
        final LinearLayout container = (LinearLayout) findViewById(R.id.container_money_box);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unselect all items but current one.
                int childCount = mParent.getChildCount();
                for (int i = childCount; i > 0; i--) {
                    View child = mParent.getChildAt(i - 1);
                    View container = child.findViewById(R.id.container_money_box);
                    if (container != null) {
                        container.setSelected(false);
                    }
                }
                // This is the outer container captured above, not the loop's variable of the same
                // name.
                container.setSelected(true);

                // Notify the listener of the clicked position.
                if (null != mItemListener) {
                    mItemListener.onClicked(mPosition);
                }
            }
        });
    }

    public void setContent(int position, MoneyItem money) {
        mPosition = position;
        // Money amount.
        TextView itemText = (TextView) findViewById(R.id.money_item_handy_money);
        // The null checks let a layout without these text views still bind.
        if (itemText != null) {
            itemText.setText(String.valueOf(money.value));
        }

        // Equivalent currency text.
        TextView currencyText = (TextView) findViewById(R.id.money_item_equ_currency);
        if (currencyText != null) {
            currencyText.setText(money.text);
        }

        // The enabled state is taken from the item on every setContent call, so rebinding can
        // enable or disable the tile.
        findViewById(R.id.container_money_box).setEnabled(money.mEnabled);
    }

    public interface OnClickedListener {
        void onClicked(int position);
    }
}
