package cn.m4399.giab.channel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A ScrollView that hides the soft keyboard when the user drags it, and reports
 * a tap that is not a drag to an {@link OnShowClickListener}.
 */
public class KBAdaptiveScrollView extends ScrollView {

    /**
     * -1 marks the slop as not yet read. It is fetched from the view's context on the first touch.
     */
    private int touchSlop = -1;
    private float mDownY;
    private boolean mMoved;
    private OnShowClickListener mOnShowClickListener;
    private OnScrollChangeListener mOnScrollChangeListener;

    public KBAdaptiveScrollView(Context context) {
        super(context);
    }

    public KBAdaptiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KBAdaptiveScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchSlop == -1) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        // The super call runs first so normal scrolling still works; its result is returned
        // unchanged.
        boolean result = super.onTouchEvent(ev);
        // getAction() carries pointer-index bits for secondary pointers, so those events fall
        // through to default.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reset the down always.
                mMoved = false;
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Is it a drag or a tap in place?
                mMoved = mMoved || Math.abs(ev.getY() - mDownY) > touchSlop;
                if (mMoved) {
                    // hide keyboard
                    KeyboardUtils.hideKeyboard(getContext(), this);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Hide the keyboard after a drag, otherwise report a click.
                if (mMoved) {
                    KeyboardUtils.hideKeyboard(getContext(), this);
                    break;
                }

                // An up with no drag since the last down is reported as a tap.
                if (mOnShowClickListener != null) {
                    mOnShowClickListener.onShowClick();
                }
                break;
            default:
                break;
        }

        return result;
    }

    public void setOnShowClickListener(OnShowClickListener onShowClickListener) {
        mOnShowClickListener = onShowClickListener;
    }

    public void setScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.mOnScrollChangeListener = onScrollChangeListener;
    }

    /**
     * A callback to call some methods while user is scrolling the view.
     */
    public interface OnScrollChangeListener {

        void onScrollChange(KBAdaptiveScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    public interface OnShowClickListener {
        void onShowClick();
    }
}
