package cn.m4399.giab.gamebox;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar looks for windows shown in the game box.
 */
public class StatusBarStyle {

    /**
     * A white status bar with dark icons (M and above) and no window animations. Call it before
     * the dialog is shown.
     */
    public static void setWhiteNoAnim(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setWindowAnimations(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
