/*
 * Shows the quick amounts in a GridView through an adapter backed by mMoneyItems, and the confirm
 * label is always a next step. Each cell is a MoneyItemBox, and clicking one passes its value to
 * onMoneyChanged, which updates the order's assign. When a cell is drawn and its value equals that
 * assign, it is marked selected.
 */
package cn.m4399.giab.channel.inflator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.widget.MoneyItemBox;

public class ChannelUiSeCard extends ChannelUiSe {

    public ChannelUiSeCard(View parent,
                           ChannelFragment.OnSelectedListener onSelectedListener) {
        super(parent, onSelectedListener);
    }

    @Override
    public int getConfirmText() {
        return R.string.action_next_step;
    }

    @Override
    protected void inflateMoneyGrid() {
        GridView moneyGrid = (GridView) findViewById(R.id.grid_handy_money);
        // A layout without this grid draws nothing.
        if (moneyGrid != null) {
            // Old cells are dropped and a fresh adapter is installed, so a list rebuilt after a
            // channel change is read from scratch.
            moneyGrid.removeAllViewsInLayout();
            MoneyGridAdapter adapter = new MoneyGridAdapter();
            moneyGrid.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private class MoneyGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMoneyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mMoneyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used, so every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The click handler looks up mMoneyItems with the position the box reports when
                // clicked, not with the position captured here.
                convertView = new MoneyItemBox(parent, mMoneyItems.get(position), position,
                        new MoneyItemBox.OnClickedListener() {
                            @Override
                            public void onClicked(int position) {
                                onMoneyChanged(mMoneyItems.get(position).value);
                            }
                        });
            } else {
                ((MoneyItemBox) convertView).setContent(position, mMoneyItems.get(position));
            }

            // The default cell is the one whose value equals the order's current assign; this code
            // only sets selection and never clears it.
            if (isDefault(position)) {
                convertView.findViewById(R.id.container_money_box).setSelected(true);
            }
            return convertView;
        }

        boolean isDefault(int position) {
            // The size check keeps the lookup from throwing for positions past the end of the
            // list.
            return position < mMoneyItems.size() &&
                    mMoneyItems.get(position).value == order().assign;
        }
    }
}
