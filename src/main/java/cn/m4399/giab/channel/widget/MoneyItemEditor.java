package cn.m4399.giab.channel.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.OrderFormula;

/**
 * The free-input amount tile. Focus switches between the hint and the editor.
 */
public class MoneyItemEditor extends LinearLayout {
    private EditText mEdtMoney;

    public MoneyItemEditor(Context context) {
        super(context);
    }

    /**
     * focusChangeListener must not be null, because it is called without a check.
     */
    public MoneyItemEditor(Context context, final View.OnFocusChangeListener focusChangeListener,
            final TextWatcher watcher) {
        super(context);

        GiabTheme.newLayoutInflater(context).inflate(R.layout.money_item_editable, this);

        mEdtMoney = (EditText) findViewById(R.id.money_item_editor);
        mEdtMoney.addTextChangedListener(watcher);

        // On click, the edit text got focus and cursor be shown.
        findViewById(R.id.container_editable_money_box).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch the focus.
                mEdtMoney.setFocusable(true);
                mEdtMoney.requestFocus();
                // In case that the soft keyboard is down,
                // we need to show also. What if it's open already, nothing changed.
                KeyboardUtils.showKeyboard(getContext());
            }
        });
        mEdtMoney.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the input. Because the watcher was added first, it sees the
                // empty text before the outer listener is called.
                if (hasFocus) {
                    // Empty the text.
                    mEdtMoney.setText("");
                }
                // Runs before the outer listener, so that listener sees the updated visibility and
                // selected state.
                onFocused(hasFocus);

                focusChangeListener.onFocusChange(v, hasFocus);

            }
        });
    }

    /**
     * Toggles the hint and the editor and the selected style on focus changes,
     * and hides the keyboard when the focus is lost.
     */
    private void onFocused(boolean hasFocus) {
        // Both the handy money and filled money are placed in an outer container.
        RelativeLayout outContainer = (RelativeLayout) findViewById(R.id.container_editable_money_box);
        // Set focused/unfocused style
        outContainer.setSelected(hasFocus);

        // The two must be visibility toggled.
        LinearLayout editorContainer = (LinearLayout) findViewById(R.id.container_money_item_editor);
        LinearLayout hintContainer = (LinearLayout) findViewById(R.id.container_money_item_hint);

        if (hasFocus) {
            hintContainer.setVisibility(GONE);
            editorContainer.setVisibility(VISIBLE);
            mEdtMoney.setCursorVisible(true);
        } else {
            // For when losing focus, but the input not empty.
            // keep the style 'selected'.
            if (mEdtMoney.length() == 0) {
                hintContainer.setVisibility(VISIBLE);
                editorContainer.setVisibility(GONE);
            } else {
                outContainer.setSelected(true);
            }

            // Hide the keyboard.
            Context context = getContext();
            InputMethodManager im = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method reports itself active.
            if (im != null && im.isActive()) {
                im.hideSoftInputFromWindow(mEdtMoney.getWindowToken(), 0);
            }
        }
    }

    public void onInput(final int money, String channelId) {
        TextView txtEqualCurrency = (TextView) findViewById(R.id.tv_equal_currency);
        txtEqualCurrency.setText(new OrderFormula().equalCurrencyText(money, channelId));
    }

    public void redirectFocus() {
        // Hide the editor, show the prompt.
        LinearLayout edtContainer = (LinearLayout) findViewById(R.id.container_money_item_editor);
        edtContainer.setVisibility(View.GONE);
        LinearLayout hintContainer = (LinearLayout) findViewById(R.id.container_money_item_hint);
        hintContainer.setVisibility(View.VISIBLE);

        // Request focus and cleanup the style 'selected' on this view.
        RelativeLayout outContainer = (RelativeLayout) findViewById(R.id.container_editable_money_box);
        // setSelected(false) runs after requestFocus so it overrides the selected state that the
        // editor's focus-loss handler keeps when input is non-empty.
        outContainer.requestFocus();
        outContainer.setSelected(false);
    }
}
