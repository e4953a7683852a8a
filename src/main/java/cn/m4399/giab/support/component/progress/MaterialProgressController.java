/*
 * Turns an ImageView into a spinning Material-style progress indicator: apply builds a
 * MaterialProgressDrawable on the application context, sizes and colours it, starts its animation,
 * then installs it as the image.
 */
package cn.m4399.giab.support.component.progress;

import android.widget.ImageView;

import cn.m4399.giab.support.AlContext;
import cn.m4399.giab.support.Res;

public class MaterialProgressController {
    /**
     * Size codes passed through to MaterialProgressDrawable.updateSizes; the one-argument apply
     * uses DEFAULT in white.
     */
    public static final int LARGE = 0;
    public static final int DEFAULT = 1;
    public static final int SMALL = 2;

    public static void apply(ImageView view) {
        apply(view, Res.getColor(android.R.color.white), DEFAULT);
    }

    @SuppressWarnings("WeakerAccess")
    public static void apply(ImageView view, int color, int size) {
        MaterialProgressDrawable drawable = new MaterialProgressDrawable(AlContext.appContext(), view);
        drawable.updateSizes(size);
        drawable.setColorSchemeColors(color);
        drawable.start();
        view.setImageDrawable(drawable);
    }
}
