/*
 * Builds the money-picking part of the channel screen: a grid of preset amounts followed by one
 * free-input amount box, and keeps the confirm-pay button in step with whichever amount is chosen.
 * MoneyGridAdapter places the preset boxes first and the editor last. A preset click and each edit
 * of the input both report the new amount through onMoneyChanged, clear or set the highlighted
 * preset, and enable or disable the button. The input's TextWatcher trims leading zeros and caps
 * the value at the allowed maximum.
 */
package cn.m4399.giab.channel.inflator;

import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.channel.ChannelFragment;
import cn.m4399.giab.channel.widget.MoneyItemBox;
import cn.m4399.giab.channel.widget.MoneyItemEditor;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlText;
import cn.m4399.giab.support.Res;

public class ChannelUiSeNormal extends ChannelUiSe {
    private FragmentActivity mActivity;
    /**
     * Field initializers run after the superclass constructor returns, so mRoot is already set
     * when this lookup runs.
     */
    protected final TextView mBtnGotoPay = findViewById(R.id.btn_confirm);
    // 可编辑的金额条目
    private final MoneyItemEditor mEditableItem = new MoneyItemEditor(
            mRoot.getContext(), new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing the input box drops any preset highlight and shows the editor with amount
            // 0.
            if (hasFocus) {
                removeMoneyItemState();
                mEditableItem.onInput(0, order().channelId);
            }
        }
    }, new MoneyTextWatcher());

    public ChannelUiSeNormal(View root, ChannelFragment.OnSelectedListener onSelectedListener) {
        super(root, onSelectedListener);
    }

    /**
     * Only the grid's currently attached children are visited; a child without the money box
     * container is skipped.
     */
    private void removeMoneyItemState() {
        GridView moneyGrid = findViewById(R.id.grid_handy_money);
        for (int j = 0; j < moneyGrid.getChildCount(); j++) {
            LinearLayout child = moneyGrid.getChildAt(j).findViewById(R.id.container_money_box);
            if (child != null) {
                child.setSelected(false);
            }
        }
    }

    @Override
    public int getConfirmText() {
        return R.string.action_confirm_pay;
    }

    @Override
    public void inflate(FragmentActivity activity) {
        super.inflate(activity);
        mActivity = activity;
    }

    @Override
    protected void inflateMoneyGrid() {
        // A fresh adapter is installed each time, so the grid re-reads mMoneyItems from the start.
        GridView grid = findViewById(R.id.grid_handy_money);

        if (grid != null) {
            grid.removeAllViewsInLayout();
            BaseAdapter apt = new MoneyGridAdapter();
            grid.setAdapter(apt);
            apt.notifyDataSetChanged();
        }
    }

    /**
     * 金额快捷键的 ListAdapter
     */
    private class MoneyGridAdapter extends BaseAdapter {
        static final int TYPE_NORMAL = 0, TYPE_EDITABLE = 1, TYPE_NUM = 2;

        @Override
        public int getViewTypeCount() {
            return TYPE_NUM;
        }

        @Override
        public int getCount() {
            // One extra slot holds the editable item, e.g. 3 presets give a count of 4.
            return mMoneyItems.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // 最后一项是可编辑的金额条目
            return position < mMoneyItems.size() ? mMoneyItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The position just past the presets, e.g. 3 when there are 3 presets, is the editor;
            // every other position is a preset box.
            return position == mMoneyItems.size() ? TYPE_EDITABLE : TYPE_NORMAL;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view = convertView;

            if (view == null) {
                if (type == TYPE_EDITABLE) {
                    // The editor is one shared view instance rather than a new view per call.
                    view = mEditableItem;
                } else {
                    view = new MoneyItemBox(parent, mMoneyItems.get(position),
                            position, new MoneyItemBox.OnClickedListener() {
                        @Override
                        public void onClicked(int index) {
                            // When the recharge state is corrupted, the click is dropped before
                            // any amount changes.
                            if (ApiRecharge.singleton().abortIfCorrupted(mActivity)) {
                                return;
                            }
                            onMoneyChanged(mMoneyItems.get(index).value);

                            // 网游充值在没选金额时不可点击按钮
                            if (!mBtnGotoPay.isEnabled()) {
                                mBtnGotoPay.setEnabled(true);
                            }

                            // 将焦点从输入金额中移除
                            mEditableItem.redirectFocus();
                        }
                    });
                }
            } else {
                // A recycled preset box is refilled for its new position.
                if (type == TYPE_NORMAL) {
                    ((MoneyItemBox) view).setContent(position, mMoneyItems.get(position));
                }
            }

            // The preset whose value equals the order's assigned amount is drawn as selected.
            if (isDefault(position)) {
                view.findViewById(R.id.container_money_box).setSelected(true);
            }

            return view;
        }

        boolean isDefault(int position) {
            return position < mMoneyItems.size() && order() != null
                    && order().assign == mMoneyItems.get(position).value;
        }
    }

    private class MoneyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        private void onIllegalMoneyText() {
            // 不以0开始，不可超出范围
            mBtnGotoPay.setEnabled(false);
            ActivityExt.showToast(Res.getString(R.string.money_error_formatter,
                    getMinAllow(), getMaxAllow()));
        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();

            // Clearing the box resets the amount to 0 and disables the button until a value is
            // entered.
            if (content.length() == 0) {
                // 金额框为空，通知当前金额为 0，并且取消所有快捷金额按钮的选中状态
                onMoneyChanged(0);
                removeMoneyItemState();
                mEditableItem.onInput(0, order().channelId);
                mBtnGotoPay.setEnabled(false);
                return;
            }
            if (content.startsWith("0")) {
                // Editing the Editable inside afterTextChanged fires the watcher again, so "05"
                // becomes "5" and is then handled as a normal value. A lone "0" becomes empty,
                // goes through the empty branch, and then gets the error toast.
                s.delete(0, 1);
                if ("0".equals(content)) {
                    onIllegalMoneyText();
                }
            } else if (AlText.parseInt(content, 0) > getMaxAllow()) {
                // 直接将最后输入的一个字符删除
                s.delete(s.length() - 1, s.length());
                ActivityExt.showToast(Res.getString(R.string.money_error_formatter,
                        getMinAllow(), getMaxAllow()));
            } else {
                int money = AlText.parseInt(content, 0);
                // A preset click may already have set the same amount; only a different value is
                // reported and clears the preset highlight.
                if (money != order().assign) {
                    // 输入的金额与当前金额不一致
                    onMoneyChanged(money);
                    removeMoneyItemState();
                }
                mEditableItem.onInput(money, order().channelId);
                // A value below the minimum stays in the box, but the button is disabled and the
                // range is shown.
                if (money < getMinAllow() || money > getMaxAllow()) {
                    // 最小充值金额都无法满足
                    onIllegalMoneyText();
                } else {
                    mBtnGotoPay.setEnabled(true);
                }
            }
        }
    }
}
