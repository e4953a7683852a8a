/*
 * Turns link spans in the text into clickable spans that report the link URL and its covered text
 * to one listener, with an optional darker color while pressed. setText replaces each URLSpan with
 * a TouchableSpan tied back to this view. onTouchEvent finds the span under the finger, tracks its
 * pressed state through down, move, cancel and release, and fires the click on release. The spans
 * call back into this view's updateDrawState for coloring and onClick for dispatch, so a
 * TouchableSpan only acts once setUrlTextView has linked it to a view.
 */
package cn.m4399.giab.component.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 能够识别当文本中的 url。
 */
public class URLTextView extends StrokeTextView {

    /**
     * Span under the finger since ACTION_DOWN; cleared when the finger leaves it, on cancel and on
     * release.
     */
    private TouchableSpan mPressedSpan;
    private OnTextClickListener mTextClickListener;

    /**
     * Together with originColor, this decides when the link's unpressed color is read again from
     * the paint: that happens whenever the paint differs from updateTextPaint.
     */
    TextPaint updateTextPaint;
    int originColor = 0;
    private boolean mEnablePressStatus = false;

    public URLTextView(Context context) {
        this(context, null);
    }

    public URLTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public URLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts touch coordinates to layout coordinates by removing the padding and adding the
     * scroll offset. It then maps them to a character offset and returns the first TouchableSpan
     * covering it, or null.
     */
    private TouchableSpan getPressedSpan(TextView textView, Spannable spannable,
                                         MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        try {
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }

        int line = layout.getLineForVertical(y);
        int off = -1;
        try {
            off = layout.getOffsetForHorizontal(line, x);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(getClass().getName(), e.toString());
        }

        // Rejects offsets outside the text and a newline, which is where a touch past the end of a
        // line lands, so blank space to the right of a line does not hit a link.
        if (off < 0 || off >= textView.length() || textView.getText().charAt(off) == '\n') {
            return null;
        }

        // A zero-width query returns spans whose range includes off; when spans overlap, the first
        // one returned wins.
        TouchableSpan[] link = spannable.getSpans(off, off, TouchableSpan.class);
        if (link.length > 0) {
            return link[0];
        }
        return null;
    }

    public void clearLinkClickSpan() {
        if (mPressedSpan != null) {
            mPressedSpan = null;
        }
    }

    protected void onClick(String url, String spanText) {
        if (null != mTextClickListener) {
            mTextClickListener.onTextClickListener(url, spanText);
        }
    }

    // 每次事件分发也会调用这个方法
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        Spannable text = Spannable.Factory.getInstance().newSpannable(getText());

        // A down on a span claims the gesture, marks the span pressed and redraws it in its
        // pressed color.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressedSpan = getPressedSpan(this, text, event);
            if (mPressedSpan != null) {
                handled = true;
                mPressedSpan.setPressed(true);
                invalidate();
                Selection.setSelection(text, text.getSpanStart(mPressedSpan), text.getSpanEnd(mPressedSpan));
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            TouchableSpan touchSpan = getPressedSpan(this, text, event);

            // Moving off the pressed span, onto another span or onto plain text, drops the press
            // so that releasing there does not click.
            if (mPressedSpan != null && touchSpan != mPressedSpan) {
                mPressedSpan.setPressed(false);
                invalidate();
                mPressedSpan = null;
                Selection.removeSelection(text);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mPressedSpan != null) {
                mPressedSpan.setPressed(false);
                invalidate();
                mPressedSpan = null;
                Selection.removeSelection(text);
            }
        } else {
            // Any other action, such as ACTION_UP, ends the gesture: a pressed span fires its own
            // click, otherwise the listener gets an empty URL and the whole text.
            if (mPressedSpan != null) {
                handled = true;
                mPressedSpan.setPressed(false);
                invalidate();
                mPressedSpan.onClick(this);
            } else {
                onClick("", this.getText().toString());
            }
            mPressedSpan = null;
            Selection.removeSelection(text);
        }

        // Events that did not hit a span fall through to TextView, so normal click and long-press
        // handling still work.
        if (!handled) {
            return super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * 链接是否显示按压效果。
     */
    public void setEnablePressStatus(boolean enablePressStatus) {
        this.mEnablePressStatus = enablePressStatus;
    }

    /**
     * Rebuilds the text with each URLSpan replaced by a TouchableSpan over the same range,
     * carrying the URL and the covered text. For example, an anchor over characters 4 to 8 becomes
     * a TouchableSpan at 4 to 8 whose span text is those four characters. Text that is not
     * Spanned, or has no URLSpan, comes back unchanged as a builder.
     */
    protected CharSequence setTagTouchSpan(CharSequence text) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            URLSpan[] urlSpans = spanned.getSpans(0, text.length(), URLSpan.class);
            if (urlSpans.length > 0) {
                // The builder copied the original URLSpans, so they are removed first; otherwise
                // both span types would cover the link.
                URLSpan[] oldSpans = stringBuilder.getSpans(0, stringBuilder.length(), URLSpan.class);
                for (URLSpan oldSpan : oldSpans) {
                    stringBuilder.removeSpan(oldSpan);
                }
                for (URLSpan url : urlSpans) {
                    TouchableSpan touchSpan = new TouchableSpan();
                    touchSpan.setUrl(url.getURL());
                    touchSpan.setSpanText(stringBuilder.subSequence(spanned.getSpanStart(url), spanned.getSpanEnd(url)).toString());
                    touchSpan.setUrlTextView(this);
                    stringBuilder.setSpan(touchSpan, spanned.getSpanStart(url), spanned.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return stringBuilder;
    }

    @Override
    public void setText(final CharSequence text, BufferType type) {
        try {
            // Null is shown as empty text; if building the spans throws
            // ArrayIndexOutOfBoundsException, the text is set as a plain string without links.
            setTextBySuper(setTagTouchSpan(text == null ? "" : text), type);
        } catch (ArrayIndexOutOfBoundsException e) {
            super.setText(text.toString());
        }
    }

    protected void setTextBySuper(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    public void setTextClickListener(OnTextClickListener listener) {

        this.mTextClickListener = listener;
    }

    public void setViewHtmlText(CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            String msg = message.toString();
            // Html.fromHtml treats newlines as plain whitespace, so they become <br/> to keep the
            // line breaks; the anchor URLSpans it produces are then converted by setText.
            msg = msg.replace("\n", "<br/>");
            this.setText(Html.fromHtml(msg));
        } else {
            this.setText("");
        }
    }

    /**
     * {@link TouchableSpan#updateDrawState(TextPaint)}
     * 会调用{@link URLTextView#updateDrawState(TextPaint ds, String url, boolean isPressed)}
     */
    protected void updateDrawState(TextPaint ds, String url, boolean isPressed) {

        // Without press status enabled, this method leaves the paint color as it is.
        if (mEnablePressStatus) {
            if (updateTextPaint != ds) {
                originColor = ds.getColor();
            }
            // 设置默认颜色
            int color = originColor;
            if (isPressed) {
                // Darkens each RGB channel by a net 33, clamped at 0, and keeps alpha: red 100
                // becomes 67, while red 20 becomes 0.
                color = Color.argb(Color.alpha(originColor),
                        Math.max(Color.red(originColor) - 48 + 15, 0),
                        Math.max(Color.green(originColor) - 48 + 15, 0),
                        Math.max(Color.blue(originColor) - 48 + 15, 0));
            }
            ds.setColor(isPressed ? color : originColor);
        }

    }

    /**
     * 链接控制类
     */
    public static class TouchableSpan extends ClickableSpan {

        /**
         * Set by onTouchEvent; read when the span is redrawn to pick the pressed or normal color.
         */
        protected boolean mIsPressed;
        private String mUrl;
        private String mSpanText;
        private URLTextView mUrlTextView;

        @Override
        public void onClick(View widget) {
            if (mUrlTextView != null) {
                mUrlTextView.onClick(mUrl, mSpanText);
            }
        }

        protected void setPressed(boolean isSelected) {
            mIsPressed = isSelected;
        }

        public void setSpanText(String text) {
            mSpanText = text;
        }

        public void setUrl(String url) {
            this.mUrl = url;
        }

        public void setUrlTextView(URLTextView textView) {
            mUrlTextView = textView;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (mUrlTextView != null) {
                mUrlTextView.updateDrawState(ds, mUrl, mIsPressed);
            }
        }
    }

    /**
     * Receives the URL and covered text of a clicked link, or an empty URL and the whole text when
     * a tap hits no link.
     */
    public interface OnTextClickListener {
        /**
         * 链接被点击的回调
         *
         * @param url      url
         * @param spanText url文本
         */
        void onTextClickListener(String url, String spanText);
    }
}
