/*
 * Reads the default display's metrics into a new DisplayMetrics. If the window service is
 * unavailable, the object is returned without being filled.
 */
package cn.m4399.giab.demo.fragment;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceProvider {
    public static DisplayMetrics getScreenInfo(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }
}
