package cn.m4399.giab.aga;

import android.app.Activity;
import android.app.AlertDialog;

import cn.m4399.giab.R;

/**
 * Tells the user that the submitted ID is being validated by the server. Any way of closing it
 * dismisses it, and the caller's dismiss listener takes over from there.
 */
public class BzValidatingDialog extends AlertDialog {

    public BzValidatingDialog(Activity activity, String message) {
        super(activity);
        setOwnerActivity(activity);
        setTitle(R.string.aga_validating_title);
        setMessage(message);
        // The button has no listener of its own; a click just dismisses the dialog.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.aga_validating_confirm),
                (OnClickListener) null);
    }
}
