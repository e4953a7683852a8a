/*
 * Builds the success screen: an optional equivalent-purchase line and one redirect button. The
 * button uses the configured redirect when that one is usable. Otherwise it falls back to a
 * default return button that finishes the activity. Nothing on this screen depends on the server
 * sync, so afterSynced does nothing.
 */
package cn.m4399.giab.order.status;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.giab.R;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.OrderFormula;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.ActivityExt;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.Res;

class UiSuccess implements StatusUi {
    @Override
    public int layoutId() {
        return R.layout.status_fragment_success;
    }

    @Override
    public void inflate(Activity activity, View root) {
        inflateEqualCommodity(root);
        inflateRedirectBtn(activity, root);
    }

    /**
     * Left empty because the success layout shows no synced data such as tips, hotline or help
     * page.
     */
    @Override
    public void afterSynced(FragmentActivity activity) {
    }

    private void inflateEqualCommodity(View root) {
        final OrderModel model = ApiRecharge.singleton().orderModel();

        final boolean toggleCommodity =  ApiRecharge.singleton().giab().order().needShowCommodity();

        TextView equalCommodity = (TextView) root.findViewById(R.id.order_equal_commodity);
        // With the order's show flag off, the line is hidden and no formula is computed.
        if (!toggleCommodity) {
            equalCommodity.setVisibility(View.GONE);
            return;
        }

        String commodity = new OrderFormula().equalCommodity(model.assign, model.channelId);
        // Orders that carry their own commodity use the second formatter and others use the first;
        // both wrap the same computed text.
        if (ApiRecharge.singleton().giab().order().hasCommodity()) {
            equalCommodity.setText(Res.getString(
                    R.string.status_equal_currency_formatter_2, commodity));
        } else {
            equalCommodity.setText(Res.getString(R.string.status_equal_currency_formatter, commodity));
        }
    }

    private void inflateRedirectBtn(final Activity activity, View root) {
        TextView btn = (TextView) root.findViewById(R.id.btn_redirect);

        final GiabConfig.Redirect redirect = newRedirect();
        btn.setText(redirect.name());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intent and executable are independent: a redirect with both launches the intent
                // and then runs the executable on the same click.
                Intent intent = redirect.intent();
                if (intent != null) {
                    // Support is checked again at click time; an unsupported intent, or any error
                    // while starting it, only shows a toast.
                    if (AlChecker.isIntentSupported(intent)) {
                        try {
                            GiabTheme.startActivity(activity, intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ActivityExt.showToast(R.string.status_warning_intent_not_supported);
                        }
                    } else {
                        ActivityExt.showToast(R.string.status_warning_intent_not_supported);
                    }
                }
                if (redirect.executable() != null) {
                    redirect.executable().execute(activity);
                }
            }
        });
    }

    private GiabConfig.Redirect newRedirect() {
        // Default: "return" button that finishes the activity
        GiabConfig.Redirect redirect = new GiabConfig.Redirect()
                .name(Res.getString(R.string.giab_action_return))
                .executable(new GiabConfig.Executable() {
                    @Override
                    public void execute(Activity activity) {
                        activity.finish();
                    }
                });

        // Configured redirect is used if it has a name AND (an executable OR a supported intent)
        GiabConfig.Redirect redirectFromConfig = ApiRecharge.singleton().giab().config()
                .redirect();
        // For example, a configured redirect with a name and only an intent that nothing can
        // handle is rejected, and the default return button is used; a redirect without a name is
        // always rejected.
        if (redirectFromConfig != null && !TextUtils.isEmpty(redirectFromConfig.name())) {
            if (redirectFromConfig.executable() != null) {
                return redirectFromConfig;
            } else if (redirectFromConfig.intent() != null &&
                    AlChecker.isIntentSupported(redirectFromConfig.intent())) {
                return redirectFromConfig;
            }
        }

        return redirect;
    }
}
