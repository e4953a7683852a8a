/*
 * Shows short toasts through the application context held by AlContext, and silently does nothing
 * until AlContext.init has stored that context.
 */
package cn.m4399.giab.support;

import android.widget.Toast;

public class ActivityExt {

    public static void showToast(String msg) {
        if (AlContext.appContext() != null) {
            Toast.makeText(AlContext.appContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(int textRes) {
        if (AlContext.appContext() != null) {
            Toast.makeText(AlContext.appContext(), textRes, Toast.LENGTH_SHORT).show();
        }
    }
}
