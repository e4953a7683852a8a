package cn.m4399.giab.aga;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Window size of the dialogs in this package.
 */
class DialogCompat {

    /**
     * Makes the dialog as wide as the shorter screen side, so it looks the same in portrait and in
     * landscape, and as high as its content. Call it after show(), once the window exists.
     */
    static void adjustSize(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
            int width = Math.min(metrics.widthPixels, metrics.heightPixels);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
