/*
 * List adapter that draws payment channels into the AbsListView it is given and keeps the
 * selection in that view's checked position rather than in its own state. An optional enable
 * predicate dims and disables rows, and setDefaultItem checks the first enabled channel that the
 * caller's predicate accepts.
 */
package cn.m4399.giab.demo.pad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.giab.api.GiabModel;
import cn.m4399.giab.demo.R;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    private final AbsListView container;
    private final List<GiabModel.Channel> dataList;
    private final int itemLayoutId;

    /**
     * Null means every channel is enabled.
     */
    private Prediction<GiabModel.Channel> enablePredict;

    public ChannelAdapter(AbsListView container, List<GiabModel.Channel> data, int itemLayoutId) {
        this.container = container;
        this.dataList = data;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public GiabModel.Channel getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ChannelViewHolder helper;

        if (convertView == null) {
            helper = new ChannelViewHolder();
            convertView = View.inflate(container.getContext(), itemLayoutId, null);
            helper.setItems(convertView);
            convertView.setTag(helper);
        } else {
            helper = (ChannelViewHolder) convertView.getTag();
        }

        // A recycled view with no tag gives null, and it is returned unbound.
        if (helper != null) {
            // Disabled rows stay visible at half opacity; isEnabled also stops the list from
            // delivering their clicks.
            convertView.setAlpha(isEnabled(position) ? 1.0f : 0.5f);
            convertView.setEnabled(isEnabled(position));
            // The highlight is worked out from the list's single checked position on every bind,
            // so moving the check needs a redraw.
            boolean selected = ((AbsListView) viewGroup).getCheckedItemPosition() == position;
            View container = convertView.findViewById(R.id.item_view_container);
            container.setSelected(selected);

            helper.useModel(position, getItem(position));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return enablePredict == null || enablePredict.test(getItem(position));
    }

    public void setDefaultItem(Prediction<GiabModel.Channel> selectedPredict) {
        // Set the default item, which is enabled.
        for (int pos = 0; pos < dataList.size(); pos++) {
            GiabModel.Channel channel = dataList.get(pos);
            boolean enabled = enablePredict == null || enablePredict.test(channel);
            if (enabled && selectedPredict.test(channel)) {
                container.setItemChecked(pos, true);
                break;
            }
        }
    }

    public void setEnablePrediction(Prediction<GiabModel.Channel> enablePredict) {
        this.enablePredict = enablePredict;
    }

    public void setItemChecked(int position) {
        container.setItemChecked(position, true);
        // Makes getView run again so the old row loses its highlight and the new one gains it.
        notifyDataSetChanged();
    }

}
