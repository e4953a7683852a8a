package cn.m4399.giab.aga;

import android.app.Activity;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.spi.GiabIdPoster;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;

import org.json.JSONObject;

/**
 * Starts the real-name step for an order reply whose stat is idcard_*. An external id poster, when
 * set, takes over; otherwise the SDK's own IdSubmitDialog is shown.
 */
public class AgaDialog {
    private final Activity mActivity;
    private final JSONObject mData;

    public AgaDialog(Activity activity, JSONObject data) {
        mActivity = activity;
        mData = data;
    }

    public void show() {
        GiabIdPoster poster = Giab.getRealNameValidator();
        if (poster != null) {
            // The external poster reports through Giab.onIdPosted, so onFinished is not called on
            // this path.
            poster.doPost(mActivity);
            return;
        }

        // The help entry opens the security URL, titled with the reply's msg. When no URL is
        // reachable the result carries an empty or null URL, and the help entry stays hidden.
        SecurityUrlProvider.provide(mActivity, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                new IdSubmitDialog(mActivity, mData.optString("msg"), result.data()) {
                    @Override
                    void onEditFinished(IdSubmitDialog dialog, int code) {
                        super.onEditFinished(dialog, code);
                        // The submit results leave the dialog open (or only hidden), so it is
                        // closed here for every code.
                        dialog.dismiss();
                        AgaDialog.this.onFinished(code);
                    }
                }.show();
            }
        });
    }

    /**
     * Called with 0 when the id was submitted, and 1 when the user cancelled.
     */
    public void onFinished(int code) {
        AlLog.v("****** AGA finished: %s", code);
    }
}
