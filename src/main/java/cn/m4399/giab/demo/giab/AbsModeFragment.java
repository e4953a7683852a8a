package cn.m4399.giab.demo.giab;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabCallback;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.api.GiabOrder;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.SettingActivity;
import cn.m4399.giab.demo.fragment.BaseFragment;

/**
 * Base of the pay tabs. Their layouts hold edt_money, edt_commodity and btn_recharge; the forms
 * start from what the last order stored.
 */
public abstract class AbsModeFragment extends BaseFragment {
    static final String KEY_DEFAULT_MONEY = "key_default_money";
    private static final String KEY_DEFAULT_COMMODITY = "key_default_commodity";
    private static final String KEY_HAVE_COMMODITY = "key_have_commodity";

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.edt_money)).setText(money());
        ((TextView) findViewById(R.id.edt_commodity)).setText(
                GiabPref.get(KEY_DEFAULT_COMMODITY, ""));

        findViewById(R.id.btn_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRecharge();
            }
        });
    }

    /**
     * The field's trimmed text, or def when it is empty.
     */
    protected String value(int id, String def) {
        String text = ((TextView) findViewById(id)).getText().toString().trim();
        return TextUtils.isEmpty(text) ? def : text;
    }

    /**
     * The field as a number, or def when it is empty or not a number.
     */
    protected int value(int id, int def) {
        try {
            return Integer.parseInt(value(id, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Stores the order's money, and its commodity if it has one, for the next start of the forms.
     */
    protected void persistForms(GiabOrder order) {
        GiabPref.set(KEY_DEFAULT_MONEY, order.money());
        GiabPref.set(KEY_HAVE_COMMODITY, order.hasCommodity() ? 1 : 0);
        if (order.hasCommodity()) {
            GiabPref.set(KEY_DEFAULT_COMMODITY, order.commodity());
        }
    }

    /**
     * Whether the last stored order had a commodity; false before any order.
     */
    protected boolean haveCommodity() {
        return GiabPref.get(KEY_HAVE_COMMODITY, 0) == 1;
    }

    /**
     * The money the form starts with, 10 until an order stored one.
     */
    String money() {
        return String.valueOf(GiabPref.get(KEY_DEFAULT_MONEY, 10));
    }

    abstract int mode();

    abstract GiabOrder newOrder();

    /**
     * Starts the SDK's recharge screen for the current app and the stored user, in the theme
     * chosen in settings, and toasts the result.
     */
    protected void doRecharge() {
        GiabOrder order = newOrder();
        persistForms(order);

        UserProvider user = new UserProvider();
        // Theme values "0"/"1" are GiabConfig.Theme_Default/Theme_Orange.
        int theme = Integer.parseInt(GiabPref.get(SettingActivity.KEY_DEFAULT_THEME, "0"));
        new Giab()
                .mode(mode())
                .config(new GiabConfig().theme(theme))
                .app(GiabApps.current().app)
                .user(new GiabUser(user.id, user.name, user.accessToken).nick(user.nick))
                .mark(GiabHelper.mockMark())
                .order(order)
                .callback(new GiabCallback() {
                    @Override
                    public void onRechargeFinished(GiabResult result, GiabOrder order) {
                        Toast.makeText(requireActivity(),
                                "【Demo】：" + result.getCode() + ", " + result.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .start(requireActivity());
    }
}
