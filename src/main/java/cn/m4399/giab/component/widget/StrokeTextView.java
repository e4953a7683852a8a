/*
 * Draws text with adjustable weight, either by stroking the glyph outlines or by fake bold. The
 * bold XML attribute or setBold picks a factor kept in boldFloat, and onDraw resets the paint and
 * then applies that factor before each draw.
 */
package cn.m4399.giab.component.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.m4399.giab.R;

/**
 * 描边式 TextView。
 */
public class StrokeTextView extends AppCompatTextView {

    /**
     * Positive values are stroke width per pixel of text size; FAKE selects fake bold; zero or any
     * other negative value draws plain text.
     */
    float boldFloat = 0f;
    public static final float BOLD = 0.01f;
    public static final float BOLDER = 0.015f;
    public static final float BOLDEST = 0.02f;
    public static final float FAKE = -1f;

    public void clearBold() {
        this.getPaint().setFakeBoldText(false);
        this.getPaint().setStyle(Paint.Style.FILL);
        this.getPaint().setStrokeWidth(0f);
    }

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // Levels 1 to 3 map to increasing stroke factors and 4 to fake bold; 0 and unknown levels
        // keep plain text.
        int boldLevel = a.getInt(R.styleable.StrokeTextView_bold, 0);
        switch (boldLevel) {
            case 0:
                break;
            case 1:
                boldFloat = BOLD;
                break;
            case 2:
                boldFloat = BOLDER;
                break;
            case 3:
                boldFloat = BOLDEST;
                break;
            case 4:
                boldFloat = FAKE;
            default:
                break;

        }
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset first so a style from an earlier draw does not linger after setBold changes the
        // level.
        clearBold();
        if (boldFloat > 0) {
            // 描边宽度随字号和屏幕密度缩放
            this.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            // Example: 42px text with BOLD at density 3 gives 42 × 0.01 × 1 = 0.42px; at density 2
            // the factor is √(2/3) ≈ 0.82, giving about 0.34px.
            this.getPaint().setStrokeWidth((float) (this.getTextSize() * boldFloat * Math.sqrt(this.getContext().getResources().getDisplayMetrics().density / 3)));
        } else if (boldFloat == FAKE) {
            this.getPaint().setFakeBoldText(true);
        }
        super.onDraw(canvas);
    }

    /**
     * Does not redraw by itself; the new level takes effect on the next onDraw.
     */
    public void setBold(float bold) {
        this.boldFloat = bold;
    }
}
