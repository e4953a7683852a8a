/*
 * Collects a real name and an ID serial, posts them through an IdPoster and reacts to the server's
 * result code. The two editors and the submit button share state: every text change re-runs
 * enableBtnSubmit, so submission is possible only while both fields hold text. A submit click
 * swaps the label for a spinner, lays a transparent touch-swallowing overlay over the container,
 * hides the keyboard and starts the post. The callback removes the overlay and spinner before
 * branching on the code. Every outcome is reported through onEditFinished.
 */
package cn.m4399.giab.aga;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.gamebox.StatusBarStyle;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.AlText;
import cn.m4399.giab.support.component.DefaultTextWatcher;
import cn.m4399.giab.support.component.progress.MaterialProgressController;

/**
 * Field references are assigned in onCreate, which Dialog.show runs on first display, so they are
 * null until then.
 */
public class IdSubmitDialog extends Dialog {
    private EditText mEdtIdName;
    private EditText mEdtIdSerial;
    private FrameLayout mBtnSubmit;
    private TextView mTvOverlay;
    private final IdPoster mIdPoster = new IdPoster();
    private final String mHelpText;
    private final String mHelpUrl;

    @SuppressLint("InflateParams")
    public IdSubmitDialog(Activity activity, String helpText, String helpUrl) {
        // Back or outside taps cannot close the dialog, so the flow ends only through the cancel
        // button or a server result.
        super(activity, R.style.Giab_Theme_Dialog_IdSubmit);
        mHelpText = helpText;
        mHelpUrl = helpUrl;
        setOwnerActivity(activity);
        setCancelable(false);

        StatusBarStyle.setWhiteNoAnim(this);
    }

    /**
     * Both fields must be non-empty. For example, name "A" with an empty serial leaves the button
     * unclickable and its label at half alpha. Typing one serial character makes it clickable at
     * full alpha.
     */
    private void enableBtnSubmit() {
        boolean enabled = AlText.nonEmpty(mEdtIdName, mEdtIdSerial);

        mBtnSubmit.setClickable(enabled);

        findViewById(R.id.aga_tv_positive).setEnabled(enabled);
        findViewById(R.id.aga_tv_positive).setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Hides the soft keyboard through each field's window token, so it closes whichever field
     * owned the input.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(mEdtIdSerial.getWindowToken(), InputMethodManager
                    .HIDE_NOT_ALWAYS);
            imm.hideSoftInputFromWindow(mEdtIdName.getWindowToken(), InputMethodManager
                    .HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Detaches the overlay added by showShadowLayer. The view is kept in mTvOverlay for reuse on
     * the next submission.
     */
    private void hideShadowLayer() {
        if (mTvOverlay != null) {
            ViewGroup wrapper = findViewById(R.id.aga_id_submit_dialog_container);
            if (wrapper != null) {
                wrapper.removeView(mTvOverlay);
            }
        }
    }

    /**
     * The entry appears only when both the help text and the URL are non-empty.
     */
    private void initHelpEntry() {
        final TextView triggerHelp = findViewById(R.id.aga_help_entry);
        // Show help entry, and initialize the URL and title.
        if (AlText.nonEmpty(mHelpText, mHelpUrl)) {
            triggerHelp.setVisibility(View.VISIBLE);
            triggerHelp.setText(mHelpText);

            // Focus is requested before the listener is attached, so this first focus does not
            // open the help page.
            triggerHelp.requestFocusFromTouch();
            triggerHelp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Each time the entry gains focus, the help page opens and focus moves back to
                    // the name field. The entry gives focus up again, so a later focus on it can
                    // re-trigger the help.
                    if (hasFocus) {
                        // Show help page.
                        if (AlChecker.isActivityValid(getOwnerActivity())) {
                            FeedbackFragment.show((FragmentActivity) getOwnerActivity(),
                                    mHelpUrl, mHelpText);
                        }
                        mEdtIdName.requestFocus();
                        findViewById(R.id.aga_name_editor_container).setSelected(true);
                    }
                }
            });
        } else {
            triggerHelp.setVisibility(View.GONE);
        }
    }

    /**
     * The serial box starts unselected because the name editor takes initial focus.
     */
    private void initIdSerialEditor() {
        final LinearLayout editor = findViewById(R.id.aga_serial_editor_container);
        editor.setSelected(false);
        mEdtIdSerial = findViewById(R.id.aga_serial_editor);
        final ImageButton imgBtnDel = findViewById(R.id.aga_ivBtn_clear_serial);
        imgBtnDel.setEnabled(mEdtIdSerial.getText().length() > 0);
        imgBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEdtIdSerial.setText("");
            }
        });

        // The clear button is active only while the field is focused and holds text; losing focus
        // always disables it.
        mEdtIdSerial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editor.setSelected(hasFocus);
                if (!hasFocus) {
                    imgBtnDel.setEnabled(false);
                } else {
                    imgBtnDel.setEnabled(mEdtIdSerial.getText().length() > 0);
                }
            }
        });

        // Updates the clear button, then re-evaluates the submit button on every edit, including
        // the clear button's reset to "".
        TextWatcher textWatcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s.length() > 0;
                imgBtnDel.setEnabled(hasText);
                enableBtnSubmit();
            }
        };
        mEdtIdSerial.addTextChangedListener(textWatcher);
    }

    private void initRealNameEditor() {
        final LinearLayout editor = findViewById(R.id.aga_name_editor_container);
        mEdtIdName = findViewById(R.id.aga_name_editor);

        // The name field takes initial focus, and its container is marked selected to match.
        mEdtIdName.requestFocus();
        editor.setSelected(true);

        final ImageButton imgBtnDel = findViewById(R.id.aga_ivBtn_clear_name);
        imgBtnDel.setEnabled(mEdtIdName.getText().length() > 0);
        imgBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEdtIdName.setText("");
            }
        });

        mEdtIdName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editor.setSelected(hasFocus);
                if (!hasFocus) {
                    imgBtnDel.setEnabled(false);
                } else {
                    imgBtnDel.setEnabled(mEdtIdName.getText().length() > 0);
                }
            }
        });

        TextWatcher textWatcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s.length() > 0;
                imgBtnDel.setEnabled(hasText);
                enableBtnSubmit();
            }
        };
        mEdtIdName.addTextChangedListener(textWatcher);
    }

    /**
     * The spinner and the positive label take turns; exactly one of them is shown. Hiding the
     * spinner also drops its drawable.
     */
    private void setProgressVisible(boolean visible) {
        final ImageView ivProgress = findViewById(R.id.aga_id_iv_cpb);
        if (visible) {
            MaterialProgressController.apply(ivProgress,
                    GiabTheme.primaryColor(getContext()), MaterialProgressController.DEFAULT);

            setVisible(R.id.aga_id_iv_cpb, true);
            setVisible(R.id.aga_tv_positive, false);
        } else {

            setVisible(R.id.aga_id_iv_cpb, false);
            ivProgress.setImageDrawable(null);
            setVisible(R.id.aga_tv_positive, true);
        }
    }

    /**
     * The overlay is transparent, focusable, clickable and fills the container, so taps during a
     * request land on it and not on the editors or buttons.
     */
    private void showShadowLayer() {
        if (mTvOverlay == null) {
            mTvOverlay = new TextView(getContext());
            mTvOverlay.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mTvOverlay.setLayoutParams(params);
            mTvOverlay.setBackgroundColor(Color.TRANSPARENT);
            mTvOverlay.setFocusable(true);
            mTvOverlay.setClickable(true);
        }
        FrameLayout wrapper = findViewById(R.id.aga_id_submit_dialog_container);
        if (wrapper != null) {
            // The overlay is removed before it is re-added. addView throws if the view already has
            // a parent, which would happen if the previous overlay had not been detached.
            wrapper.removeViewInLayout(mTvOverlay);
            wrapper.addView(mTvOverlay);
        }
    }

    private void submit() {
        String name = mEdtIdName.getText().toString();
        // The serial is upper-cased before sending; for example "ab12x" is sent as "AB12X".
        String serial = mEdtIdSerial.getText().toString().toUpperCase();

        // Submit through http
        mIdPoster.doPost(name, serial, new AlListener<IdPoster.Result>() {
            // The validating dialog becomes the next step. Editing is reported finished only when
            // that dialog is dismissed.
            private void onBzValidating(String msg) {
                final BzValidatingDialog validatingDialog =
                        new BzValidatingDialog(getOwnerActivity(), msg);
                validatingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onEditFinished(IdSubmitDialog.this, 0);
                    }
                });
                validatingDialog.show();
            }

            @Override
            public void onFinished(AlResult<IdPoster.Result> result) {
                // Overlay and spinner are cleared first on every result, so unmatched codes leave
                // the dialog editable for a retry.
                hideShadowLayer();
                setProgressVisible(false);
                switch (result.code()) {
                    case 100:
                        // Toast and finish editing.
                        ActivityExt.showToast(result.message());
                        onEditFinished(IdSubmitDialog.this, 0);
                        break;
                    case 102:
                        // Show the validating hint for server.
                        hide();
                        onBzValidating(result.message());
                        break;
                    case 101:
                        // Toast and finish editing.
                        ActivityExt.showToast(result.message());
                        onEditFinished(IdSubmitDialog.this, 0);
                        break;
                    // Any other code only shows the message. The dialog stays open with its input
                    // intact.
                    default:
                        // Alert to user
                        ActivityExt.showToast(result.message());
                }
            }
        });
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated through the theme's inflater for the owner activity, not through
        // the dialog's own context.
        setContentView(GiabTheme.newLayoutInflater(getOwnerActivity())
                .inflate(R.layout.aga_dialog_submit_idcard, null));

        // Help
        initHelpEntry();

        // Real name and id serial editor
        initRealNameEditor();
        // The name editor is set up before this one, so its initial focus and selection are in
        // place first.
        initIdSerialEditor();

        findViewById(R.id.aga_btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancellation reports code 1, while server-driven outcomes report 0.
                onEditFinished(IdSubmitDialog.this, 1);
                dismiss();
            }
        });

        mBtnSubmit = findViewById(R.id.aga_btn_positive);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the label right away, before setProgressVisible swaps in the spinner.
                findViewById(R.id.aga_tv_positive).setVisibility(View.GONE);
                setProgressVisible(true);
                showShadowLayer();
                hideKeyboard();
                submit();
            }
        });
    }

    /**
     * Callback for the end of editing. The base version only logs the code; subclasses can
     * override it to act on the outcome.
     */
    void onEditFinished(IdSubmitDialog dialog, int code) {
        AlLog.v("****** %s", code);
    }

    /**
     * The progress animation is re-applied when the window regains focus while the spinner is
     * still visible.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView ivProgress = findViewById(R.id.aga_id_iv_cpb);
        if (ivProgress != null && ivProgress.getVisibility() == View.VISIBLE) {
            MaterialProgressController.apply(ivProgress,
                    GiabTheme.primaryColor(getContext()), MaterialProgressController.DEFAULT);
        }
    }

    /**
     * Ignores ids missing from the layout. A false flag means GONE, not INVISIBLE, so the view
     * frees its space.
     */
    protected final void setVisible(int id, boolean flag) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * super.show() runs onCreate on first display, so mBtnSubmit is set by the next step.
     */
    @Override
    public void show() {
        super.show();
        DialogCompat.adjustSize(this);

        // Submission starts disabled and becomes clickable only after a text change runs
        // enableBtnSubmit with both fields filled.
        mBtnSubmit.setClickable(false);
    }
}
