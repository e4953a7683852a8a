/*
 * Modal dialog that fetches a captcha image, lets the user type the answer and checks it with the
 * server before reporting to the subclass. The constructor builds the views and at once requests
 * an image. The response's cookies are kept and sent back as the Cookie header of the check
 * request. The refresh, confirm and cancel buttons drive refreshCaptcha, validateCaptcha and
 * onValidateFinished, and a rotating animation on the refresh button marks each request in flight.
 * Errors are shown in the result text and clear the input.
 */
package cn.m4399.giab.order;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.provider.ApiProvider;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.Res;
import cn.m4399.giab.support.network.BitmapModel;
import cn.m4399.giab.support.network.JsonModel;
import cn.m4399.giab.support.network.Request;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptcha extends Dialog implements View.OnClickListener {
    /**
     * Cookies from the latest captcha image response; null until an image loads, and replaced on
     * each successful refresh.
     */
    private String cookie;
    private ImageButton mRefreshButton;
    private EditText mCaptchaInput;
    /**
     * Same view as tv_validate_result, which refreshCaptcha hides and onError shows.
     */
    private TextView mIndicator;
    private RotateAnimation mRefreshAnimation;

    public OrderCaptcha(Context context) {
        super(context, R.style.Giab_Theme_Dialog);

        setContentView(R.layout.order_catpcha_dialog);
        // The back key cannot dismiss the dialog, so here it is closed by the cancel button or a
        // successful check, each of which reports through onValidateFinished.
        setCancelable(false);

        initView();
        refreshCaptcha();
    }

    private void initView() {
        mIndicator = (TextView) findViewById(R.id.tv_validate_result);
        mIndicator.setText(R.string.captcha_msg_request_captcha);

        findViewById(R.id.btn_negative).setOnClickListener(this);
        findViewById(R.id.btn_positive).setOnClickListener(this);

        mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);
        mRefreshButton.setOnClickListener(this);
        mRefreshAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.rotate_captcha_refresh);

        mCaptchaInput = (EditText) findViewById(R.id.edt_input_captcha);
        mCaptchaInput.clearFocus();
    }

    /**
     * Clears the input and hides the result text before each new image request, so an old error
     * does not stay next to a new image.
     */
    private void refreshCaptcha() {
        mCaptchaInput.setText("");
        ((TextView) findViewById(R.id.tv_validate_result)).setVisibility(View.INVISIBLE);
        mRefreshButton.startAnimation(mRefreshAnimation);
        mIndicator.setText(R.string.captcha_msg_request_captcha);

        // The pad flag selects the captcha endpoint; the same flag picks the check endpoint in
        // validateCaptcha.
        boolean isPad = ApiRecharge.singleton().giab().isPad();
        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        Request.post().api(ApiProvider.captcha(isPad))
                .body(params)
                .execute(new AlListener<BitmapModel>() {

                    @Override
                    public void onFinished(AlResult<BitmapModel> result) {
                        // On success the bitmap and its cookies come from the same response; on
                        // failure the previous cookie is kept.
                        if (result.success()) {
                            ((ImageView) findViewById(R.id.iv_captcha)).setImageBitmap(result.data().bitmap());
                            cookie = result.data().cookies();
                        } else {
                            onError(R.string.captcha_msg_request_captcha_failed);
                        }
                        // The animation is stopped on both outcomes.
                        mRefreshButton.clearAnimation();
                    }
                });
    }

    private void onError(int msgId) {
        onError(Res.getString(msgId));
    }

    private void validateCaptcha() {
        CharSequence captcha = ((TextView) findViewById(R.id.edt_input_captcha)).getText();
        // Answers shorter than four characters are rejected locally without a request, e.g. 'ab3'
        // shows the local failure message.
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            onError(R.string.captcha_msg_validate_failed_local);
            return;
        }

        mIndicator.setText(R.string.captcha_msg_validate_captcha);
        mRefreshButton.startAnimation(mRefreshAnimation);
        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(captcha));
        Giab giab = ApiRecharge.singleton().giab();
        GiabUser user = giab.user();
        // The check carries the current user's id and access token along with the answer and a
        // millisecond timestamp.
        params.put("uid", user.id());
        params.put("token", user.accessToken());
        params.put("time", String.valueOf(System.currentTimeMillis()));

        Request.post().api(ApiProvider.captchaCheck(giab.isPad()))
                .body(params)
                .header("Cookie", cookie)
                .execute(JsonModel.class, new AlListener<JsonModel>() {

                    @Override
                    public void onFinished(AlResult<JsonModel> result) {
                        JSONObject json = result.data().json();
                        // Only a stat of 'success' passes; a missing stat defaults to 'error', and
                        // then the server's msg, or a fixed interrupted message, is shown instead.
                        if ("success".equals(json.optString("stat", "error"))) {
                            onValidateFinished(AlResult.SUCCESS);
                            // The subclass is told before the dialog is dismissed.
                            OrderCaptcha.this.dismiss();
                        } else {
                            String msg = json.optString("msg", Res.getString(R.string.captcha_msg_validate_request_interrupted));
                            onError(msg);
                        }
                        mRefreshButton.clearAnimation();
                    }
                });
    }

    /**
     * Shows msg in the result text and empties the input so the user types a fresh answer.
     */
    private void onError(String msg) {
        TextView error = (TextView) findViewById(R.id.tv_validate_result);
        error.setVisibility(View.VISIBLE);
        error.setText(msg);

        ((TextView) findViewById(R.id.edt_input_captcha)).setText("");
    }

    /**
     * Called with 0 when the captcha is validated, 1 when the user cancels.
     */
    protected abstract void onValidateFinished(int code);

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_negative) {
            // Cancel reports CANCELLED and closes the dialog without contacting the server.
            onValidateFinished(AlResult.CANCELLED);
            OrderCaptcha.this.dismiss();
        } else if (id == R.id.btn_refresh) {
            refreshCaptcha();
        } else if (id == R.id.btn_positive) {
            mIndicator.setText(R.string.captcha_msg_validate_captcha);
            validateCaptcha();
        }
    }
}
