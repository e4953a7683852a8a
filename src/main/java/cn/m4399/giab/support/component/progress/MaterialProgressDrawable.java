package cn.m4399.giab.support.component.progress;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The spinning material ring, drawn by the support library's CircularProgressDrawable. It is
 * sized by {@link #updateSizes(int)} with the sizes of MaterialProgressController.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {
    // SMALL has no style of its own in CircularProgressDrawable, so it is set in dp here.
    private static final float SMALL_CENTER_RADIUS = 5f;
    private static final float SMALL_STROKE_WIDTH = 2f;

    private final float mDensity;

    /**
     * The parent is not kept: the view that shows the drawable redraws it as its callback.
     */
    public MaterialProgressDrawable(Context context, View parent) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * @param size MaterialProgressController.LARGE, DEFAULT or SMALL. Any other value is taken as
     *             DEFAULT.
     */
    public void updateSizes(int size) {
        if (size == MaterialProgressController.LARGE) {
            setStyle(LARGE);
        } else if (size == MaterialProgressController.SMALL) {
            setCenterRadius(SMALL_CENTER_RADIUS * mDensity);
            setStrokeWidth(SMALL_STROKE_WIDTH * mDensity);
        } else {
            setStyle(DEFAULT);
        }
    }

    /**
     * The ring and its stroke, so a wrap_content view has room for it.
     */
    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(2 * (getCenterRadius() + getStrokeWidth()));
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }
}
