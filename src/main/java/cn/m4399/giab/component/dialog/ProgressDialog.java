/*
 * Shows a non-cancelable dialog on top of an activity, with a material progress indicator in the
 * app's primary theme color.
 */
package cn.m4399.giab.component.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import cn.m4399.giab.R;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.support.component.progress.MaterialProgressController;

public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        super(context, R.style.m4399_Theme_Dialog_Progress);
    }

    public static ProgressDialog show(Activity ownerActivity) {
        ProgressDialog pd = new ProgressDialog(ownerActivity);
        pd.show();
        pd.setCancelable(false);
        return pd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.giab_progress_dialog);
    }

    @Override
    public void show() {
        // The indicator is set up after super.show because onCreate, which sets the content view,
        // runs during the first show, so the ImageView only exists from then on.
        super.show();
        MaterialProgressController.apply(
                (ImageView) findViewById(R.id.iv_progress_indicator),
                GiabTheme.primaryColor(getContext()), MaterialProgressController.DEFAULT);
    }
}
